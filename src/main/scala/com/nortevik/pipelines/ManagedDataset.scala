/*
 * Holds one dataset's accumulated definition: its deferred query, conf overrides, expectations,
 * optional table, comment and sink, which builders replace by copying.
 */
package com.nortevik.pipelines

import com.nortevik.pipelines.graph.{Expectation, Sink, Table}

import org.apache.spark.sql.Dataset

private[pipelines] case class ManagedDataset(
    name: String,
    query: Option[() => Dataset[_]] = None,
    sparkConf: Map[String, String] = Map.empty,
    expectations: Seq[Expectation] = Seq.empty,
    materialization: Option[Table] = None,
    comment: Option[String] = None,
    sink: Option[Sink[_]] = None)
