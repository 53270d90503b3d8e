package com.nortevik.pipelines.graph

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

import org.apache.spark.sql.SparkSession

/** The flows, tables and sinks of a pipeline. */
case class DataflowGraph(flows: Seq[Flow], tables: Seq[Table], sinks: Seq[Sink[_]])
  extends Expectations {

  def spark: SparkSession = SparkSession.active

  def mapFlows(f: Flow => Flow): DataflowGraph = copy(flows = flows.map(f))

  /**
   * Resolves every flow by calling its function. The inputs are the tables, read from storage,
   * and the views resolved so far. What a function reads is only known by calling it, so flows
   * are resolved in rounds until a round resolves nothing more.
   */
  def connect(): DataflowGraph = {
    val tableNames = tables.map(_.name).toSet

    @tailrec
    def resolve(resolved: Seq[Flow], pending: Seq[Flow]): Seq[Flow] = {
      if (pending.isEmpty) {
        resolved
      } else {
        val inputs = tables ++ resolved.filterNot(f => tableNames.contains(f.name))
        val tried = pending.map(f => f -> Try(f.func.call(inputs, f.sqlConfs)))
        val newlyResolved = tried.collect { case (f, Success(r)) => f.copy(result = Some(r)) }
        val failures = tried.collect { case (f, Failure(e)) => f -> e }
        if (newlyResolved.isEmpty) {
          throw failures.head._2
        }
        resolve(resolved ++ newlyResolved, failures.map(_._1))
      }
    }

    val byName = resolve(Nil, flows).map(f => f.name -> f).toMap
    copy(flows = flows.map(f => byName(f.name)))
  }

  /** Calls each sink's user validation with its dataset's DataFrame. */
  def validate(): DataflowGraph = {
    sinks.foreach { s => s.userValidation(flows.find(_.name == s.datasetName).get.df) }
    this
  }
}
