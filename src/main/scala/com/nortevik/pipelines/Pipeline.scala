/*
 * Collects dataset definitions through fluent builders into a per-instance mutable map keyed by
 * name, then turns them into a DataflowGraph of flows, tables and sinks. createView or createTable
 * must run first for a name, because every builder update looks up the existing entry. Each query
 * is stored unevaluated and only runs inside a flow function that pushes a fresh PipelineContext
 * onto the companion's stack. While the query runs, read and readStream resolve names against that
 * context and record which inputs are batch and which are streaming. The context is popped and its
 * confs restored afterward, even when the query throws.
 */
package com.nortevik.pipelines

import scala.annotation.varargs
import scala.collection.mutable

import com.nortevik.pipelines.graph._
import com.nortevik.sql.transaction.tahoe.DeltaErrors

import org.apache.spark.annotation.Experimental
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.streaming.DataStreamWriter
import org.apache.spark.sql.{Column, DataFrame, Dataset, Row, SparkSession}

/**
 * Base class for a pipeline definition that consists of [[Dataset]] definitions and other
 * pipeline elements, e.g., sinks.
 */
abstract class Pipeline extends Serializable {

  /**
   * Throws NoSuchElementException through Option.get when no session is active.
   */
  private[pipelines] final def spark: SparkSession = SparkSession.getActiveSession.get

  // Pipeline dataset and sink definitions
  @transient private[this] val datasets = new mutable.HashMap[String, ManagedDataset]()

  /**
   * Every method rewrites this dataset's map entry through update, so a builder works only for a
   * name that is already registered.
   */
  private[pipelines] class DatasetBuilderImpl(override private[pipelines] val datasetName: String)
      extends DatasetBuilder {
    /**
     * The by-name ds is captured in a closure, so it is not evaluated here; a second query call
     * for the same dataset throws.
     */
    override def query(ds: => Dataset[_]): DatasetBuilderImpl = this.update { d =>
      if (d.query.isDefined) {
        throw DeltaErrors.analysisException(s"Found duplicate query for '$datasetName'")
      } else {
        d.copy(query = Some(() => ds))
      }
    }

    /**
     * Passes a by-name call, so the function is invoked only when the stored query runs.
     */
    override def query[T](ds: QueryFunction[T]): DatasetBuilderImpl = query(ds.call())

    /**
     * Expectations keep declaration order, and names are unique per dataset: a second
     * expect("nonNull", ...) on the same dataset throws.
     */
    private def createExpectation(
        name: String,
        invariant: Column,
        action: ViolationAction): DatasetBuilderImpl = {
      this.update { d =>
        if (d.expectations.exists(_.name == name)) {
          throw DeltaErrors.analysisException(
            s"Cannot redefine expectation '$name' for $datasetName")
        }
        d.copy(expectations = d.expectations :+ Expectation(name, invariant, action))
      }
    }

    override def expectOrFail(name: String, invariant: Column): DatasetBuilderImpl =
      createExpectation(name, invariant, ViolationAction.Fail)
    /**
     * The String overloads turn SQL text into a Column with expr, while Fail, Drop and Allow pick
     * the action taken on a violation.
     */
    override def expectOrFail(name: String, invariant: String): DatasetBuilderImpl =
      createExpectation(name, expr(invariant), ViolationAction.Fail)
    override def expectOrDrop(name: String, invariant: Column): DatasetBuilderImpl =
      createExpectation(name, invariant, ViolationAction.Drop)
    override def expectOrDrop(name: String, invariant: String): DatasetBuilderImpl =
      createExpectation(name, expr(invariant), ViolationAction.Drop)
    override def expect(name: String, invariant: Column): DatasetBuilderImpl =
      createExpectation(name, invariant, ViolationAction.Allow)
    override def expect(name: String, invariant: String): DatasetBuilderImpl =
      createExpectation(name, expr(invariant), ViolationAction.Allow)

    /**
     * A later value for the same key replaces the earlier one.
     */
    override def sparkConf(key: String, value: String): DatasetBuilderImpl =
      this.update(d => d.copy(sparkConf = d.sparkConf + (key -> value)))

    /**
     * Option(text) turns a null comment into None.
     */
    override private[pipelines] def comment(text: String): DatasetBuilderImpl =
      this.update(_.copy(comment = Option(text)))

    @Experimental
    override private[pipelines] def sink[T](
        func: Dataset[Row] => DataStreamWriter[T],
        userValidation: Dataset[Row] => Unit = _ => ()): Unit = {
      // Replaces any earlier sink, and the Sink keeps a reference to the enclosing pipeline;
      // validation defaults to a no-op.
      this.update(_.copy(sink = Option(Sink(datasetName, Pipeline.this, func, userValidation))))
    }

    @Experimental
    override private[pipelines] def javaSink[T](func: SinkFunction[T]): Unit = {
      // Adapts the Java functional interface to the Scala function and uses the default no-op
      // validation.
      this.sink(df => func.call(df))
    }

    /**
     * datasets(datasetName) throws if the name was never registered; the method returns this so
     * calls can be chained.
     */
    private[pipelines] def update(f: ManagedDataset => ManagedDataset): DatasetBuilderImpl = {
      datasets.update(datasetName, f(datasets(datasetName)))
      this
    }
  }

  /**
   * Registers an entry with no materialization, so the dataset yields a flow but no table.
   */
  private[pipelines] final def createView(name: String): DatasetBuilder = {
    if (datasets.contains(name)) {
      throw DeltaErrors.analysisException(s"Cannot redefine dataset '$name'")
    }
    datasets += name -> new ManagedDataset(name)
    new DatasetBuilderImpl(name)
  }

  /**
   * The Table starts out named after the dataset and is later refined through TableBuilderImpl.
   */
  private[pipelines] final def createTable(name: String): TableBuilder = {
    if (datasets.contains(name)) {
      throw DeltaErrors.analysisException(s"Cannot redefine dataset '$name'")
    }
    datasets += name -> new ManagedDataset(
      name,
      materialization = Option(Table(name, this)))
    new TableBuilderImpl(name)
  }

  private class TableBuilderImpl(name: String)
      extends DatasetBuilderImpl(name)
      with TableBuilder {
    @varargs
    override def partitionBy(cols: String*): TableBuilderImpl =
      // varargs lets Java callers pass a String array, and a second call replaces the columns.
      updateTable(_.copy(partitionColumns = Option(cols)))

    override def path(path: String): TableBuilderImpl = updateTable(_.copy(path = Option(path)))

    override def tableProperty(key: String, value: String): TableBuilderImpl =
      updateTable(t => t.copy(properties = t.properties + (key -> value)))

    /**
     * materialization.get relies on createTable having set a Table on every entry it builds this
     * builder for.
     */
    private def updateTable(f: Table => Table): TableBuilderImpl = {
      this.update { d =>
        d.copy(materialization = Option(f(d.materialization.get)))
      }
      this
    }
  }

  /**
   * A Flow yields its DataFrame and pushes its SQL confs into the context, while a Table is loaded
   * as a batch or a stream. The name is then recorded so the flow function can report its
   * dependencies. Calling this outside graph evaluation throws, through Pipeline.context.
   */
  private[this] def readInput(name: String, readAsStream: Boolean): DataFrame = {
    val ctx = Pipeline.context
    val input = ctx.availableInput.getOrElse(name,
      throw DeltaErrors.analysisException(s"Dataset not found: '$name'.")
    )
    val inputDF = input match {
      case f: graph.Flow =>
        val df = f.df
        f.sqlConfs.foreach { case (k, v) => ctx.setConf(k, v) }
        df
      case t: graph.Table =>
        t.load(readAsStream)
    }
    if (readAsStream) {
      ctx.streamingInputs += name
    } else {
      ctx.batchInputs += name
    }
    inputDF
  }

  /** Returns a streaming [[DataFrame]] containing the data in `name`. */
  final protected def input(name: String): DataFrame = {
    readStream(name)
  }

  /** Returns a [[DataFrame]] containing the data in `name`. */
  final protected def read(name: String): DataFrame = {
    readInput(name, readAsStream = false)
  }

  /** Returns a streaming [[DataFrame]] containing the data in `name`. */
  final protected def readStream(name: String): DataFrame = {
    readInput(name, readAsStream = true)
  }

  /**
   * Any dataset without a query aborts the build. A flow is created for every dataset, views
   * included, but tables and sinks come only from entries that set them.
   */
  private[pipelines] def toDataflowGraph: DataflowGraph = {
    datasets.values.find(_.query.isEmpty).foreach { d =>
      throw DeltaErrors.analysisException(
        s"No query found for dataset '${d.name}' in class '${getClass.getName}'")
    }

    // Evaluates the query with a fresh context that records which inputs it reads.
    def wrapFunc(query: () => Dataset[_]): FlowFunction = new FlowFunction {
      override def call(
          availableInputs: Seq[Input],
          confs: Map[String, String]): FlowFunctionResult = {
        // Incoming confs are applied through the context before the query runs, and withContext
        // calls restoreOriginalConf when the query ends.
        val ctx = new PipelineContext(availableInputs)
        confs.foreach { case (k, v) => ctx.setConf(k, v) }
        val df = Pipeline.withContext(ctx) {
          query().toDF()
        }
        // A name read both as a batch and as a stream appears in both sets.
        FlowFunctionResult(
          ctx.batchInputs.toSet,
          ctx.streamingInputs.toSet,
          df
        )
      }
    }

    val flows = datasets.values.map { d =>
      Flow(
        d.name,
        this,
        wrapFunc(d.query.get),
        d.sparkConf,
        d.expectations,
        d.comment)
    }.toSeq
    val tables = datasets.values.flatMap(_.materialization).toSeq
    val sinks = datasets.values.flatMap(_.sink).toSeq
    DataflowGraph(flows, tables, sinks)
  }

}

object Pipeline {

  /**
   * The head is the current context. The list is shared across all pipelines in the JVM and is not
   * thread-local.
   */
  private var ctxStack = List.empty[PipelineContext]

  /**
   * Nesting works as a stack: entering A and then B gives B::A, and once B's block finishes, A is
   * current again.
   */
  private[pipelines] def withContext[A](ctx: PipelineContext)(f: => A): A = {
    ctxStack ::= ctx
    try {
      f
    } finally {
      ctxStack = ctxStack.drop(1)
      ctx.restoreOriginalConf()
    }
  }

  /**
   * Returns the innermost context and throws when no withContext block is active.
   */
  private[pipelines] def context: PipelineContext = ctxStack.headOption.getOrElse {
    throw new IllegalStateException(
      "read(...) or readStream(...) must not be called outside of graph evaluation.")
  }

  /**
   * Same active-session lookup as the instance method, with the same Option.get failure.
   */
  def spark: SparkSession = SparkSession.getActiveSession.get
}
