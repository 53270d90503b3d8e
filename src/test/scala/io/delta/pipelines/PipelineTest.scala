/*
 * Tests the path from Pipeline definitions to a DataflowGraph. Declarations must land in the
 * graph's flows, tables and sinks, and bad definitions must be rejected with exact messages.
 * connect must resolve views by calling their queries and load tables from the catalog or a path,
 * in batch or streaming form. Sinks are validated and can then write their stream.
 */
package io.delta.pipelines

import java.nio.file.Files

import scala.collection.mutable

import com.nortevik.pipelines.graph.ViolationAction
import org.junit.Assert._
import org.junit.Test

import org.apache.spark.sql.{AnalysisException, Dataset, Row}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.streaming.DataStreamWriter

class PipelineTest extends SparkTest {

  /**
   * Sorting the first column's longs keeps the assertions independent of row order, which unions
   * and two partitions do not fix.
   */
  private def ids(df: Dataset[_]): Seq[Long] = df.toDF().collect().map(_.getLong(0)).sorted.toSeq

  @Test def definitionsEndUpInTheGraph(): Unit = {
    val graph = new Pipeline {
      createView("v")
        .query(spark.range(3))
        .expect("allow", "id > 0")
        .expectOrDrop("drop", col("id") < 5)
        .expectOrFail("fail", "id IS NOT NULL")
        .sparkConf("k", "1")
        .sparkConf("k", "2")
        .comment("a view")
      createTable("t")
        .query(new QueryFunction[Row] { def call(): Dataset[Row] = read("v") })
        .partitionBy("id")
        .path("/data/t")
        .tableProperty("p", "x")
        .expectOrFail("failCol", col("id") >= 0)
      createView("s").query(read("v")).sink(_.writeStream)
      createView("j").query(read("v")).javaSink(new SinkFunction[Row] {
        def call(t: Dataset[Row]): DataStreamWriter[Row] = t.writeStream
      })
    }.toDataflowGraph()

    val v = graph.flows.find(_.name == "v").get
    assertEquals(Seq("allow" -> ViolationAction.Allow, "drop" -> ViolationAction.Drop,
      "fail" -> ViolationAction.Fail), v.expectations.map(e => e.name -> e.action))
    // Setting k twice keeps the last value, so sqlConfs holds k -> 2.
    assertEquals(Map("k" -> "2"), v.sqlConfs)
    assertEquals(Some("a view"), v.comment)
    // Every dataset gets a flow, including the table and the views with sinks, while only
    // createTable adds to tables and only the two sink calls add to sinks.
    assertEquals(Seq("j", "s", "t", "v"), graph.flows.map(_.name).sorted)
    assertEquals(Seq("failCol"), graph.flows.find(_.name == "t").get.expectations.map(_.name))
    // This pattern throws a MatchError unless there is exactly one table.
    val Seq(t) = graph.tables
    assertEquals((Some(Seq("id")), Some("/data/t"), Map("p" -> "x")),
      (t.partitionColumns, t.path, t.properties))
    assertEquals(Seq("j", "s"), graph.sinks.map(_.datasetName).sorted)
  }

  @Test def definitionErrors(): Unit = {
    def message(f: => Any): String = assertThrows(classOf[AnalysisException], () => f).getMessage
    assertEquals("Cannot redefine dataset 'a'",
      message(new Pipeline { createView("a"); createTable("a") }))
    assertEquals("Found duplicate query for 'a'",
      message(new Pipeline { createView("a").query(spark.range(1)).query(spark.range(2)) }))
    assertEquals("Cannot redefine expectation 'e' for a",
      message(new Pipeline { createView("a").expect("e", "true").expectOrDrop("e", "false") }))
    // A missing query is caught only when the graph is built, not when the class is constructed,
    // and the message names the runtime class of the anonymous subclass.
    val noQuery = new Pipeline { createView("a") }
    assertEquals(s"No query found for dataset 'a' in class '${noQuery.getClass.getName}'",
      message(noQuery.toDataflowGraph()))
  }

  @Test def connectResolvesViewsInlineAndTablesFromStorage(): Unit = {
    // Real data is written under the name stored; the table declared below with an empty query is
    // later read from this catalog data, not from its query.
    spark.range(10, 12).write.mode("overwrite").saveAsTable("stored")
    val dir = Files.createTempDirectory("by-path").resolve("t").toString
    spark.range(20, 22).write.parquet(dir)
    // Captures the session conf while the query function runs, to check that sparkConf is applied
    // only during the call.
    var confInQuery: Option[String] = None
    val graph = new Pipeline {
      // Declared before what it reads, so connecting takes more than one round.
      createView("both").query(read("v").union(read("stored")))
      createView("v").query {
        confInQuery = spark.conf.getOption("pipelines.test.conf")
        spark.range(2)
      }.sparkConf("pipelines.test.conf", "on")
      createTable("stored").query(spark.range(0))
      createView("streamed").query(readStream("stored"))
      createTable("byPath").path(dir).query(spark.range(0))
      createView("pathBatch").query(read("byPath"))
      // input on this table yields a streaming read, as the isStreaming check below asserts.
      createView("pathStream").query(input("byPath"))
    }.toDataflowGraph().connect()

    def flow(name: String) = graph.flows.find(_.name == name).get
    // both unions v's 0 and 1 with stored's 10 and 11, so views use their resolved query while
    // tables are read from storage.
    assertEquals(Seq(0L, 1L, 10L, 11L), ids(flow("both").df))
    assertEquals(Seq(20L, 21L), ids(flow("pathBatch").df))
    assertTrue(flow("streamed").df.isStreaming && flow("pathStream").df.isStreaming)
    // Datasets read through read are listed as batch inputs, and those read through readStream as
    // streaming inputs.
    assertEquals(Set("v", "stored"), flow("both").result.get.batchInputs)
    assertEquals((Set.empty, Set("stored")),
      (flow("streamed").result.get.batchInputs, flow("streamed").result.get.streamingInputs))
    assertEquals(Some("on"), confInQuery)
    // The conf was visible inside the query but is not left set on the session afterwards.
    assertEquals(None, spark.conf.getOption("pipelines.test.conf"))

    // An undeclared name is only found missing when connect calls the query.
    val unknown = new Pipeline { createView("a").query(read("missing")) }.toDataflowGraph()
    assertEquals("Dataset not found: 'missing'.",
      assertThrows(classOf[AnalysisException], () => unknown.connect()).getMessage)
    // read throws as soon as it is called outside graph evaluation, here during construction.
    val outside = assertThrows(classOf[IllegalStateException], () => new Pipeline { read("a") })
    assertTrue(outside.getMessage.contains("must not be called outside of graph evaluation"))
  }

  @Test def sinkValidatesAndWritesTheStream(): Unit = {
    spark.range(30, 33).write.mode("overwrite").saveAsTable("events")
    val validated = mutable.Buffer[Seq[String]]()
    val graph = new Pipeline {
      createTable("events").query(spark.range(0))
      createView("out").query(readStream("events"))
        .sink(_.writeStream.format("memory").queryName("sunk"), df => validated += df.columns.toSeq)
    }.toDataflowGraph().connect().validate()

    assertEquals(Seq(Seq("id")), validated)
    val Seq(sink) = graph.sinks
    val query = sink.func(graph.flows.find(_.name == sink.datasetName).get.df).start()
    try query.processAllAvailable() finally query.stop()
    // The memory sink stores its rows in a table named by queryName, so they can be read back with
    // spark.table.
    assertEquals(Seq(30L, 31L, 32L), ids(spark.table("sunk")))
  }
}
