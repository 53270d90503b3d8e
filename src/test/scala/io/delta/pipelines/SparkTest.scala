package io.delta.pipelines

import java.nio.file.Files

import org.junit.Before

import org.apache.spark.sql.SparkSession

/** Base of the tests: one local SparkSession, with its warehouse in a temporary directory. */
abstract class SparkTest {
  protected def spark: SparkSession = SparkTest.spark

  @Before def activate(): Unit = SparkSession.setActiveSession(spark)
}

object SparkTest {
  lazy val spark: SparkSession = SparkSession.builder()
    .master("local[2]")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "2")
    .config("spark.sql.warehouse.dir", Files.createTempDirectory("pipelines-warehouse").toString)
    .getOrCreate()
}
