package com.nortevik.pipelines.graph

import io.delta.pipelines.Pipeline

import org.apache.spark.sql.DataFrame

/** A dataset that a flow function may read. */
trait Input {
  def name: String

  /** This input with its data passed through `f` when read. */
  def transform(f: DataFrame => DataFrame): Input
}

/** The output of a flow function and the inputs it read, by kind of read. */
case class FlowFunctionResult(batchInputs: Set[String], streamingInputs: Set[String], df: DataFrame)

/** Computes a flow's output from the inputs available to it. */
trait FlowFunction {
  def call(availableInputs: Seq[Input], confs: Map[String, String]): FlowFunctionResult

  /** This function with each available input passed through `f` before it is read. */
  def transformInputs(f: Input => Input): FlowFunction = {
    val inner = this
    new FlowFunction {
      override def call(
          availableInputs: Seq[Input],
          confs: Map[String, String]): FlowFunctionResult = {
        inner.call(availableInputs.map(f), confs)
      }
    }
  }
}

/**
 * The query of one dataset. `result` is set once the graph is connected, and `df` reads it.
 */
case class Flow(
    name: String,
    pipeline: Pipeline,
    func: FlowFunction,
    sqlConfs: Map[String, String],
    expectations: Seq[Expectation],
    comment: Option[String],
    result: Option[FlowFunctionResult] = None) extends Input {

  def df: DataFrame = result.get.df

  override def transform(f: DataFrame => DataFrame): Flow = {
    val inner = func
    val newFunc = new FlowFunction {
      override def call(
          availableInputs: Seq[Input],
          confs: Map[String, String]): FlowFunctionResult = {
        val r = inner.call(availableInputs, confs)
        r.copy(df = f(r.df))
      }
    }
    copy(func = newFunc, result = result.map(r => r.copy(df = f(r.df))))
  }
}
