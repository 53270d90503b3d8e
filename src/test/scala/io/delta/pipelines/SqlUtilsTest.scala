/*
 * Checks that the low-priority implicits supply an encoder for a case class, that asNullable makes
 * every field nullable, and that a cloned session keeps its conf apart from the original.
 */
package io.delta.pipelines

import org.junit.Assert._
import org.junit.Test

import org.apache.spark.sql.delta.pipelines.SparkSqlUtils
import org.apache.spark.sql.types.{IntegerType, StructField, StructType}

case class Point(x: Int, label: String)

object Implicits extends LowPrioritySQLImplicits

class SqlUtilsTest extends SparkTest {

  @Test def encodersAndSparkSqlUtils(): Unit = {
    import Implicits._
    assertEquals(Seq(Point(1, "a")), spark.createDataset(Seq(Point(1, "a"))).collect().toSeq)

    val schema = StructType(Seq(StructField("x", IntegerType, nullable = false)))
    assertTrue(SparkSqlUtils.asNullable(schema).fields.forall(_.nullable))

    val clone = SparkSqlUtils.cloneSession(spark)
    // A conf set on the clone must not show up on the original session.
    clone.conf.set("pipelines.test.clone", "1")
    assertTrue(clone ne spark)
    assertEquals(None, spark.conf.getOption("pipelines.test.clone"))
  }
}
