/*
 * Forwards three Spark SQL calls that are private to Spark's packages (building a DataFrame from a
 * logical plan, making a schema nullable, cloning a session) so that code elsewhere can use them.
 */
package org.apache.spark.sql.delta.pipelines

import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.types.StructType

/** Utilities that are hidden in Spark SQL. */
object SparkSqlUtils {
  def datasetOfRows(spark: SparkSession, plan: LogicalPlan): DataFrame = {
    Dataset.ofRows(spark, plan)
  }

  def asNullable(schema: StructType): StructType = {
    schema.asNullable
  }

  def cloneSession(spark: SparkSession): SparkSession = {
    spark.cloneSession()
  }
}
