package com.nortevik.pipelines.graph

import io.delta.pipelines.Pipeline

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.streaming.DataStreamWriter

/**
 * A dataset that is stored. Reading it loads the stored data, from `path` when set, else by name
 * from the session catalog.
 */
case class Table(
    name: String,
    pipeline: Pipeline,
    partitionColumns: Option[Seq[String]] = None,
    path: Option[String] = None,
    properties: Map[String, String] = Map.empty,
    loadTransform: DataFrame => DataFrame = df => df) extends Input {

  def load(readAsStream: Boolean): DataFrame = {
    val spark = SparkSession.active
    val df = path match {
      // A streaming file source needs its schema up front, so it is taken from a batch read.
      case Some(p) if readAsStream => spark.readStream.schema(spark.read.load(p).schema).load(p)
      case Some(p) => spark.read.load(p)
      case None if readAsStream => spark.readStream.table(name)
      case None => spark.read.table(name)
    }
    loadTransform(df)
  }

  override def transform(f: DataFrame => DataFrame): Table =
    copy(loadTransform = loadTransform.andThen(f))
}

/** Where a dataset's streaming output goes. The caller starts the returned writer. */
case class Sink[T](
    datasetName: String,
    pipeline: Pipeline,
    func: DataFrame => DataStreamWriter[T],
    userValidation: DataFrame => Unit)
