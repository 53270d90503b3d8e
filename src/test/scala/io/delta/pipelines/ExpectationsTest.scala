/*
 * Tests how expectations are enforced on connected graphs. Drop and allow expectations filter rows
 * and report metrics observed under pipelines.expectations.<flow>. Fail expectations stop the
 * query with an ExpectationViolation whose detail grows with the verbosity level. Observe names
 * with that reserved prefix are refused. A violation is found through an exception's cause chain,
 * and verbosity levels are parsed from text.
 */
package io.delta.pipelines

import com.fasterxml.jackson.databind.JsonNode
import com.nortevik.pipelines.graph._
import com.nortevik.pipelines.util.JsonUtils
import org.junit.Assert._
import org.junit.Test

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.functions.{count, lit}

class ExpectationsTest extends SparkTest {

  private def json(text: String): JsonNode = JsonUtils.asJsonNode(text)

  @Test def dropAndAllowFilterAndCount(): Unit = {
    val graph = new Pipeline {
      createView("v")
        .query(spark.range(1, 5).selectExpr("id", "CASE id WHEN 2 THEN NULL ELSE 3 - id END AS x"))
        .expectOrDrop("notNegative", "x >= 0")
        .expect("positive", "x > 0")
    }.toDataflowGraph().enforceExpectations(VerbosityLevel.All).connect()

    val df = graph.flows.head.df
    // Ids 1 to 4 give x = 2, null, 0 and -1; notNegative counts the null as a violation, so ids 2
    // and 4 are dropped and ids 1 and 3 stay.
    assertEquals(Seq(1L, 3L), df.collect().map(_.getLong(0)).toSeq)
    val metrics = df.queryExecution.observedMetrics("pipelines.expectations.v")
    // positive is violated by ids 2, 3 and 4 even though two of those rows are dropped, so
    // violations are counted over all four rows; allowed is 1, which matches id 3, the only kept
    // row that violates positive.
    assertEquals(Map("total" -> 4L, "dropped" -> 2L, "allowed" -> 1L, "notNegative violated" -> 2L,
      "positive violated" -> 3L), metrics.getValuesMap[Long](metrics.schema.fieldNames))
  }

  /** Row 3 fails `small`; `agg` fails on its single row, which no input row can be traced to. */
  class Failing extends Pipeline {
    createView("src").query(spark.range(1, 4))
    createView("checked").query(read("src").selectExpr("id", "id * 2 AS twice"))
      .expectOrFail("small", "id < 3")
    createView("agg").query(read("src").groupBy().count()).expectOrFail("few", "count < 2")
  }

  /**
   * Connects Failing at the given level, collects one flow and returns the violation taken from
   * the thrown exception; if the collect succeeds, the AssertionError fails the test.
   */
  private def violation(level: VerbosityLevel, flow: String): ExpectationViolation = {
    val graph = new Failing().toDataflowGraph().enforceExpectations(level).connect()
    try {
      graph.flows.find(_.name == flow).get.df.collect()
      throw new AssertionError("no violation")
    } catch {
      case ExpectationViolation(v) => v
    }
  }

  @Test def failStopsTheQueryWithTheReportOfEachLevel(): Unit = {
    // At level None the violation carries only the flow name and no verbose info.
    assertEquals(ExpectationViolation("checked"), violation(VerbosityLevel.None, "checked"))

    // Output level reports the names of the violated expectations and the offending output row as
    // JSON, but no input data.
    val output = violation(VerbosityLevel.Output, "checked").verboseInfo.get
    assertEquals((Seq("small"), None, json("""{"id":3,"twice":6}"""), false),
      (output.expectationsViolated, output.inputData, output.outputRecord, output.missingInputData))

    // All level adds, for each source, the input row that produced the offending output, keyed by
    // source name.
    val all = violation(VerbosityLevel.All, "checked").verboseInfo.get
    assertEquals((Some(Map("src" -> json("""{"id":3}"""))), json("""{"id":3,"twice":6}"""), false),
      (all.inputData, all.outputRecord, all.missingInputData))

    // An aggregate's row has no single source row, so the input map is empty and missingInputData
    // is true.
    val agg = violation(VerbosityLevel.All, "agg").verboseInfo.get
    assertEquals((Seq("few"), Some(Map.empty), json("""{"count":3}"""), true),
      (agg.expectationsViolated, agg.inputData, agg.outputRecord, agg.missingInputData))
  }

  /**
   * The reserved prefix is checked when expectations are enforced, before the graph is connected.
   */
  @Test def reservedObserveNameIsRefused(): Unit = {
    val graph = new Pipeline {
      createView("o").query(spark.range(1).observe("pipelines.expectations.mine", count(lit(1))))
    }.toDataflowGraph()
    val e = assertThrows(classOf[AnalysisException],
      () => graph.enforceExpectations(VerbosityLevel.None))
    assertTrue(e.getMessage.contains("cannot begin with pipelines.expectations."))
  }

  /**
   * fromException follows causes. It finds the violation two levels down, ends with None on a
   * cycle of causes, and does not treat a plain exception as a violation just because its message
   * reads Expectation.
   */
  @Test def violationIsFoundThroughTheCauseChainOnly(): Unit = {
    val v = ExpectationViolation("f", Some(VerboseExpectationInfo(Seq("e"), None, "{}", true)))
    val wrapped = new RuntimeException("outer", new IllegalStateException(v.toRuntimeException()))
    assertEquals(Some(v), ExpectationViolation.fromException(wrapped))

    val (a, b) = (new RuntimeException("a"), new RuntimeException("b"))
    a.initCause(b)
    b.initCause(a)
    assertEquals(None, ExpectationViolation.fromException(a))
    assertEquals(None, ExpectationViolation.fromException(new RuntimeException("Expectation")))
  }

  /**
   * Parsing ignores case, and an unknown name is rejected with a message that lists the valid
   * levels.
   */
  @Test def verbosityLevelParse(): Unit = {
    assertEquals(VerbosityLevel.Output, VerbosityLevel.parse("oUtPuT"))
    assertEquals("Invalid verbosity level 'loud'; expected one of [None, Output, All]",
      assertThrows(classOf[AnalysisException], () => VerbosityLevel.parse("loud")).getMessage)
  }
}
