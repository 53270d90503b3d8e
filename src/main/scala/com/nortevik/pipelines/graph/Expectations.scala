package com.nortevik.pipelines.graph

import com.nortevik.pipelines.util.JsonUtils
import com.nortevik.sql.transaction.tahoe.DeltaErrors
import org.apache.spark.sql.functions.{array, col, count, lit, not, struct, udf, when}
import org.apache.spark.sql.{Column, Row}
import org.apache.spark.sql.catalyst.plans.logical.{CollectMetrics, Filter, Project}
import org.apache.spark.sql.delta.pipelines.SparkSqlUtils

import scala.collection.JavaConverters._

/**
 * Mixed into DataflowGraph, which supplies flows, mapFlows, copy, connect and spark. origPrefix is
 * per graph instance and stays unset until enforceExpectations runs.
 */
trait Expectations {
  this: DataflowGraph =>
  import Expectations._

  /** Prefix added to a column name to hold the original value for that column. */
  private var origPrefix: String = _

  /**
   * Generate a prefix that is not used by any existing columns and assign it to `origPrefix`.
   * The prefix added to all column names that is used to store the original values for that column.
   */
  private def generateUnusedColumnPrefix(connectedGraph: DataflowGraph): Unit = {
    // Check existing column names to ensure we generate a prefix that is unused
    val flowColumnNames = connectedGraph.flows.flatMap(
      _.df.queryExecution.analyzed.output).flatMap(_.references).map(_.name)
    val expectationColumnNames = connectedGraph.flows.flatMap(
      _.expectations).flatMap(_.nonNullInv.expr.references).map(_.name)
    val usedColumnNames = flowColumnNames ++ expectationColumnNames

    var prefix = "__orig_data_"
    // Underscores are appended until no used name starts with the prefix. For example, an existing
    // column "__orig_data_x" turns the prefix into "__orig_data__".
    while (usedColumnNames.exists(_.startsWith(prefix))) {
      prefix = prefix + "_"
    }
    origPrefix = prefix
  }

  /** Check the prefix used to name metrics is not used by any flows. */
  private def validateObservePrefixIsUnused(connectedGraph: DataflowGraph): Unit = {
    connectedGraph.flows.foreach { flow =>
      // transform is used only to walk the plan and throw. The rewritten plan is discarded.
      flow.df.queryExecution.analyzed.transform {
        case cm: CollectMetrics if cm.name.startsWith(observePrefix) =>
          throw DeltaErrors.analysisException(
            s"The call to observe using name: ${cm.name} in flow: ${flow} is invalid. The name passed to\n" +
            s"               |observe cannot begin with $observePrefix.\n             "
          )
      }
    }
  }

  /** Initialize constants used by the `enforceExpectations` call. */
  private def initConstants(): Unit = {
    // Both checks read analyzed plans of resolved flows, so they use the connected, validated
    // graph rather than this one.
    val connectedGraph: DataflowGraph = copy().connect().validate()
    generateUnusedColumnPrefix(connectedGraph)
    validateObservePrefixIsUnused(connectedGraph)
  }

  private def originalColName(name: String): String = {
    // The name is wrapped in brackets, and "/" and "-" become "_". For example, input "a/b-c" maps
    // to "__orig_data_[a_b_c]".
    s"$origPrefix[${name.replaceAll("/", "_").replaceAll("-", "_")}]"
  }

  /**
   * Applies all expectations defined in this graph to their respective flows. How expectations are
   * enforced (e.g. with errors or warnings) is controlled by the ViolationAction of the expectation.
   */
  def enforceExpectations(verbosityLevel: VerbosityLevel): DataflowGraph = {
    // This must come first. Every later step reads origPrefix, which is unset until here.
    initConstants()

    // Only flows with a Fail expectation use the requested verbosity. Drop and Allow never report
    // rows, so other flows skip carrying input copies.
    val flowsThatFail = flows.filter(f =>
      f.expectations.exists(_.action == ViolationAction.Fail)).map(_.name).toSet
    def flowVerbosityLevel(name: String): VerbosityLevel = {
      if (flowsThatFail.contains(name)) verbosityLevel else VerbosityLevel.None
    }
    // Order matters. Inputs are serialized before the flow function and carried to the output
    // before the fail check reads them. Stats run before the drop so totals include dropped rows.
    // Serialized columns are removed last.
    mapFlows { f => serializeInputColumns(f, flowVerbosityLevel(f.name)) }
      .mapFlows { f => passInputsToOutput(f, flowVerbosityLevel(f.name)) }
      .mapFlows { f => enforceFail(f, flowVerbosityLevel(f.name)) }
      .mapFlows(computeStats)
      .mapFlows(enforceDrop)
      .mapFlows { f => dropInputData(f, flowVerbosityLevel(f.name)) }
  }

  /**
   * For each input to a flow create a serialized version of the input data that preserves all
   * of the original values for subsequent error reporting. We prefix these input values so that
   * they can be more easily filtered in various places. These transformations will be inserted
   * between the inputs and the call to the flow function.
   */
  private def serializeInputColumns(flow: Flow, verbosityLevel: VerbosityLevel): Flow = {
    if (!verbosityLevel.requiresInputs) {
      return flow
    }
    val newFunc = flow.func.transformInputs { i =>
      // The struct snapshots every column of the input row before the flow function changes it.
      i.transform { df => df.withColumn(originalColName(i.name), struct("*")) }
    }
    flow.copy(func = newFunc)
  }

  /** Copy the serialized input data from the input to the flow's output. */
  private def passInputsToOutput(flow: Flow, verbosityLevel: VerbosityLevel): Flow = {
    if (!verbosityLevel.requiresInputs) {
      return flow
    }
    flow.transform { df =>
      val plan = df.queryExecution.analyzed.transform {
        // Serialized columns are appended only through Project nodes. Other operators can drop
        // them, which the All branch of enforceFail reports as incomplete input data.
        case p: Project if p.child.outputSet.exists(_.name.startsWith(origPrefix)) =>
          Project(p.projectList ++ p.child.outputSet.filter(_.name.startsWith(origPrefix)),
            p.child)
      }
      SparkSqlUtils.datasetOfRows(spark, plan)
    }
  }

  /**
   * Add a filter clause to the flows function that causes it to fail query execution if any
   * invariants are violated. When filtering the returned invariants to test for the failure
   * condition, take care to safeguard against potential `null` value results which could be
   * returned instead of a `false` value if one of the input values to the predicate expression
   * is null.
   */
  private def enforceFail(flow: Flow, verbosityLevel: VerbosityLevel): Flow = {
    val expectations = flow.expectations.filter(_.action == ViolationAction.Fail)
    if (expectations.isEmpty) {
      return flow
    }

    if (verbosityLevel == VerbosityLevel.None) {
      flow.transform { df =>
        val expectationChecker = {
          val flowName = flow.name
          // The UDF throws on the first false result and otherwise returns true, so the filter
          // keeps every row.
          udf((b: Boolean) => {
            if (!b) throw ExpectationViolation(flowName).toRuntimeException()
            b
          })
        }
        df.filter(expectationChecker(
          expectations.map(_.nonNullInv).reduce(_.and(_))
        ))
      }
    } else {
      val newFunction = new FlowFunction {
        override def call(
            availableInputs: Seq[Input],
            confs: Map[String, String]): FlowFunctionResult = {
          val FlowFunctionResult(batchInputs, streamingInputs, df) = flow.func.call(
            availableInputs, confs)
          val inputs = batchInputs ++ streamingInputs
          val invariantNames = expectations.map(_.name)
          val name = flow.name
          // The array is built in expectation order, so zipping it with invariantNames pairs each
          // result with its name.
          val predicates = array(expectations.map(_.nonNullInv): _*)
          val withExpectations = if (verbosityLevel == VerbosityLevel.Output) {
            val outputColumns = df.columns.map(c => col(c))
            val currentRow = struct(outputColumns: _*)
            val function = (invs: Seq[Boolean], rec: Row) => {
              // For example, names ("a", "b") with results (true, false) yield Seq("b").
              val failureNames = invariantNames.zip(invs).filterNot(_._2).map(_._1)
              if (failureNames.nonEmpty) {
                throw ExpectationViolation(
                  name,
                  Option(toVerboseExpectationInfo(failureNames, None, rec, missingInputData = false))
                ).toRuntimeException()
              }
              true
            }

            val expectationChecker = udf(function)

            // The checker returns true or throws, so this Filter never removes rows. It exists
            // only to run the check per row.
            Filter(expectationChecker(predicates, currentRow).expr, df.queryExecution.analyzed)

          } else {
            // Create a mapping from original column name to input
            val inputColumnNameToInput =
              // Each key is the serialized column name for an input. The value is the input name.
              inputs.map(input => originalColName(input) -> input).toMap
            // Find available input data serialized in dataframe
            val serializedInputsInOutput = df.queryExecution.analyzed.output.map(_.name)
              .filter(_.startsWith(origPrefix)).toSet
            val availableSerializedInputs =
              inputColumnNameToInput.keySet.intersect(serializedInputsInOutput).toSeq
            // This is true when any input's serialized column did not reach the output. The report
            // is then flagged as missing input data.
            val incompleteInputData = availableSerializedInputs.size < inputs.size
            // These will contain the input data for expectation violations.
            val inputColumns = struct(availableSerializedInputs.map { colName =>
              // Aliasing by input name makes the reported input JSON keyed by input names.
              col(colName).as(inputColumnNameToInput(colName))
            }: _*)
            val originalColumns = df.queryExecution.analyzed.output
              .filterNot(a => a.name.startsWith(origPrefix)).map(new Column(_))
            val currentRow = struct(originalColumns: _*)

            val function = (invs: Seq[Boolean], availableInputs: Row, rec: Row) => {
              val failureNames = invariantNames.zip(invs).filterNot(_._2).map(_._1)
              if (failureNames.nonEmpty) {
                throw ExpectationViolation(
                  name,
                  Option(
                    toVerboseExpectationInfo(
                      failureNames,
                      Option(availableInputs),
                      rec,
                      incompleteInputData)
                  )).toRuntimeException()
              }
              true
            }

            val expectationChecker = udf(function)

            Filter(
              expectationChecker(
                predicates, inputColumns, currentRow).expr,
              df.queryExecution.analyzed)
          }

          FlowFunctionResult(
            batchInputs,
            streamingInputs,
            SparkSqlUtils.datasetOfRows(spark, withExpectations)
          )
        }
      }
      flow.copy(func = newFunction)
    }
  }

  /**
   * Compute metrics for the number of output records, expectation violations, and audit metrics
   * accumulating how many records have been dropped and/or allowed through.
   * The resulting observation event will have metric definitions for:
   * 1. total number of input records
   * 2. number of records that violated each expectation (named by that expectation)
   * 3. number of records dropped by any expectation
   * 4. number of records allowed through despite a violation
   */
  private def computeStats(flow: Flow): Flow = {
    val dropExpectations = flow.expectations.filter(_.action == ViolationAction.Drop)
    val allowExpectations = flow.expectations.filter(_.action == ViolationAction.Allow)
    val totalRecords = count("*").as(totalMetricName)

    val dataQualityCounts =
      dropExpectations.map(e =>
        count(when(!e.nonNullInv, 1)).as(s"${e.name}$expectationMetricSuffix")) ++
      allowExpectations.map(e =>
        count(when(!e.nonNullInv, 1)).as(s"${e.name}$expectationMetricSuffix"))
    val dropped =
      if (dropExpectations.isEmpty) {
        // Return literal if there are no drop expectations.
        lit(false)
      } else {
        // A row is dropped if it violates any Drop expectation.
        dropExpectations.map(e => !e.nonNullInv).reduce(_.or(_))
      }
    val notDroppedAndAllowed =
      if (allowExpectations.isEmpty) {
        // Return literal if there are no allow expectations.
        lit(false)
      } else {
        val allowed = allowExpectations.map(e => !e.nonNullInv).reduce(_.or(_))
        // Rows already dropped are excluded. A row that violates both a Drop and an Allow
        // expectation counts only as dropped.
        not(dropped).and(allowed)
      }
    val auditCounts = Seq(
      count(when(dropped, 1)).as(droppedMetricName),
      count(when(notDroppedAndAllowed, 1)).as(allowedMetricName)
    )
    val stats = dataQualityCounts ++ auditCounts
    // The metric name is observePrefix plus the flow name. This is why user observe names with
    // that prefix are rejected.
    flow.transform(_.observe(observePrefix + flow.name, totalRecords, stats: _*))
  }

  /**
   * Filter out rows that would otherwise fail the drop conditions so they are not written out
   * by the flow.
   */
  private def enforceDrop(flow: Flow): Flow = {
    val expectations = flow.expectations.filter(_.action == ViolationAction.Drop)
    if (expectations.isEmpty) {
      flow
    } else {
      flow.transform { df =>
        // Only rows satisfying every Drop expectation are kept.
        df.filter(expectations.map(_.nonNullInv).reduce(_.and(_)))
      }
    }
  }

  /**
   * Remove serialized input data from the output, so sub-sequent operations can't see this data.
   * We use a column prefix to more efficiently select the columns we want to drop.
   */
  private def dropInputData(flow: Flow, verbosityLevel: VerbosityLevel): Flow = {
    if (!verbosityLevel.requiresInputs) {
      return flow
    }
    flow.transform { df =>
      val plan = df.queryExecution.analyzed
      val originalExpressions =
        plan.output.filterNot(exp => exp.name.startsWith(origPrefix))
      SparkSqlUtils.datasetOfRows(
        spark,
        // Reconstruct the dataframe without the serialized input columns
        Project(originalExpressions, plan))
    }
  }
}

object Expectations {
  /**
   * Reserved. Flows calling observe with a name starting with this are rejected.
   */
  val observePrefix = "pipelines.expectations."
  val allowedMetricName = "allowed"
  val droppedMetricName = "dropped"
  val totalMetricName = "total"
  val requiredMetrics = Seq(allowedMetricName, droppedMetricName, totalMetricName)
  /**
   * For example, an expectation "valid_id" yields the metric "valid_id violated".
   */
  val expectationMetricSuffix = " violated"

  def toVerboseExpectationInfo(
      expectationsViolated: Seq[String],
      inputData: Option[Row],
      outputRecord: Row,
      missingInputData: Boolean): VerboseExpectationInfo = {
    val inputAsJson = inputData.map { data =>
      // Top-level fields are the aliased input names, so the map is keyed by input.
      JsonUtils.asJsonNode(data.json).fields().asScala.map { kv =>
        kv.getKey -> kv.getValue
      }.toMap
    }
    val outputAsJson = JsonUtils.asJsonNode(outputRecord.json)
    VerboseExpectationInfo(expectationsViolated, inputAsJson, outputAsJson, missingInputData)
  }
}
