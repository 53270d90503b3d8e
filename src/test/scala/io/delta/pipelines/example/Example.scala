/*
 * Runs a three-dataset pipeline end to end. It builds the graph, applies expectation checks at the
 * default verbosity, connects and validates it. It then collects each flow in name order and
 * prints its rows and any expectation metrics, or the violation when a fail expectation stops the
 * query.
 */
package io.delta.pipelines.example

import com.nortevik.pipelines.graph.{ExpectationViolation, VerbosityLevel}
import io.delta.pipelines.Pipeline

import org.apache.spark.sql.SparkSession

/** Defines a small pipeline, enforces its expectations and prints what each dataset gives. */
object Example {

  class Orders extends Pipeline {
    createView("orders")
      .query(spark.range(0, 10).selectExpr(
        "id", "CASE WHEN id % 4 = 0 THEN NULL ELSE id * 10 END AS amount"))
      .expectOrDrop("positive_id", "id > 0")
      .expect("has_amount", "amount IS NOT NULL")

    createTable("orders_by_parity")
      .query(read("orders").selectExpr("id % 2 AS parity", "amount"))
      .partitionBy("parity")

    // Non-null amounts are id * 10 for ids not divisible by 4, so ids 5, 6, 7 and 9 give 50 or
    // more and break amount_below_50, and the catch below prints a violation.
    createView("small_orders")
      .query(read("orders").where("amount IS NOT NULL"))
      .expectOrFail("amount_below_50", "amount < 50")
  }

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[2]").appName("pipelines-example").getOrCreate()
    val graph = new Orders().toDataflowGraph()
      .enforceExpectations(VerbosityLevel.default)
      .connect()
      .validate()

    graph.flows.sortBy(_.name).foreach { flow =>
      println(s"== ${flow.name}")
      try {
        flow.df.collect().foreach(println)
        flow.df.queryExecution.observedMetrics.get(s"pipelines.expectations.${flow.name}")
          .foreach(m => println(s"metrics: ${m.getValuesMap[Long](m.schema.fieldNames)}"))
      } catch {
        case ExpectationViolation(v) => println(s"violation: $v")
      }
    }
    spark.stop()
  }
}
