package io.delta.pipelines

import scala.annotation.varargs
import scala.collection.mutable

import com.nortevik.pipelines.graph._
import com.nortevik.sql.transaction.tahoe.DeltaErrors
import org.apache.spark.sql.streaming.DataStreamWriter

import org.apache.spark.annotation.Experimental
import org.apache.spark.sql.{Column, DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.functions.expr

/**
 * Internal implementation to store stateful information during evaluation of a
 * `FlowFunction`.
 */
private case class PipelineContext(
  availableInputs: Seq[Input],
  batchInputs: mutable.HashSet[String] = mutable.HashSet.empty,
  streamingInputs: mutable.HashSet[String] = mutable.HashSet.empty) {

  val availableInput = availableInputs.map(i => i.name -> i).toMap

  private val confsToRestore = mutable.HashMap[String, Option[String]]()

  def setConf(key: String, value: String): Unit = {
    // Only the first value seen for a key is kept, so repeated sets within one evaluation still
    // restore the value from before evaluation began.
    if (!confsToRestore.contains(key)) {
      confsToRestore.put(key, spark.conf.getOption(key))
    }
    spark.conf.set(key, value)
  }

  def restoreOriginalConf(): Unit = {
    confsToRestore.foreach {
      // A key that had no value before evaluation is unset rather than left holding the flow's
      // value.
      case (k, Some(v)) => spark.conf.set(k, v)
      case (k, None) => spark.conf.unset(k)
    }
  }

  private def spark: SparkSession = Pipeline.spark
}

private[pipelines] object Pipeline extends Serializable {
  private var ctxStack: List[PipelineContext] = Nil

  def withContext[A](ctx: PipelineContext)(f: => A): A = {
    ctxStack = ctx :: ctxStack
    // The context is popped and its confs restored even when the query throws, so flow-level
    // settings never outlive one evaluation.
    try f finally {
      ctxStack = ctxStack.drop(1)
      ctx.restoreOriginalConf()
    }
  }

  /**
   * Reads are only valid inside withContext, that is, while a flow function is being evaluated.
   */
  def context(): PipelineContext = ctxStack.headOption.getOrElse {
    throw new IllegalStateException(
      "read(...) or readStream(...) must not be called outside of graph evaluation.")
  }

  /**
   * `.get` throws if no SparkSession is active on this thread.
   */
  def spark: SparkSession = SparkSession.getActiveSession.get
}

/**
 * The entry point for defining a pipeline containing one or more datasets. Example usage:
 *
 * {{{
 *   // Define a pipeline with four datasets: a, b, c, d, where a is defined using a streaming read
 *   // from a Delta table, b is defined using batch semantics, and c is defined by reading from
 *   // our own dataset b.
 *   class EventETL extends Pipeline {
 *     createView("a")
 *       .query(readStream("events"))
 *       .expect("validId", "id > 0")
 *
 *     createView("b")
 *        .query(() => read("a").groupBy("id").count())
 *
 *     // Write a single output topic to Kafka.
 *     createView("c")
 *        .query(() => read("b").selectExpr("key", "value"))
 *        .sink(
 *          _.format("kafka")
 *            .option("kafka.bootstrap.servers", "...")
 *            .option("topic", "output-topic"))
 *
 *     // Write sink with custom foreachWriter
 *     createView("d")
 *       .query(() => read("b").selectExpr("key", "value"))
 *       .sink(
 *         _.foreach(new ForeachWriter[Row] {
 *         def open(partitionId: Long, version: Long): Boolean = {
 *           // open connection
 *         }
 *         def process(d: Row) = {
 *           // write string to connection
 *         }
 *         def close(errorOrNull: Throwable): Unit = {
 *           // close the connection
 *        }
 *      }).start())
 *   }
 * }}}
 */
abstract class Pipeline extends Serializable {

  /**
   * The definitions are not serialized with the pipeline.
   */
  @transient
  private val datasets: mutable.HashMap[String, ManagedDataset] = {
    new mutable.HashMap()
  }

  final protected def spark: SparkSession = SparkSession.getActiveSession.get

  private def readInput(name: String, readAsStream: Boolean): DataFrame = {
    val ctx = Pipeline.context()
    val df = ctx.availableInput.getOrElse(name,
      throw DeltaErrors.analysisException(s"Dataset not found: '$name'."))
      match {
        case f: Flow =>
          val flowDf = f.df
          // A flow's SQL confs go through the context so that they are undone when the reading
          // flow's evaluation ends.
          f.sqlConfs.foreach { case (k, v) =>
              ctx.setConf(k, v)
          }
          flowDf
        case t: Table => t.load(readAsStream)
      }

    // The name is recorded only after it resolves, so an unknown name throws without being counted
    // as an input.
    if (readAsStream) {
      ctx.streamingInputs += name
    } else {
      ctx.batchInputs += name
    }
    df
  }

  /**
   * Reads the dataset with the given name as defined in the pipeline. The read will use
   * streaming semantics on the named dataset.
   */
  final protected def input(name: String): DataFrame = readStream(name)

  /**
   * Reads the dataset with the given name as defined in the pipeline. The read will use batch
   * semantics on the named dataset.
   */
  final protected def read(name: String): DataFrame = readInput(name, false)

  /**
   * Reads the dataset with the given name as defined in the pipeline. The read will use streaming
   * semantics on the named dataset.
   */
  final protected def readStream(name: String): DataFrame = readInput(name, true)

  /**
   * Creates a dataset with the given name and returns a [[DatasetBuilder]] to define it.
   * Fails if a dataset with that name is already defined.
   *
   * @param name Unqualified name of the dataset, unique within the pipeline.
   */
  final protected def createView(name: String): DatasetBuilder = {
    // Views and tables share one namespace, so a name can be defined only once.
    if (datasets.contains(name)) {
      throw DeltaErrors.analysisException(s"Cannot redefine dataset '$name'")
    }

    datasets += name -> ManagedDataset(name)
    new DatasetBuilderImpl(name)
  }

  /**
   * Creates a table with the given name and returns a [[TableBuilder]] to define it.
   * Fails if a dataset with that name is already defined.
   *
   * @param name Unqualified name of the table, unique within the pipeline.
   */
  final protected def createTable(name: String): TableBuilder = {
    if (datasets.contains(name)) {
      throw DeltaErrors.analysisException(s"Cannot redefine dataset '$name'")
    }

    // A table starts with a default Table that TableBuilderImpl then edits in place.
    datasets += name -> ManagedDataset(name, materialization = Option(Table(name, this)))
    new TableBuilderImpl(name)
  }

  /** Builds the [[DataflowGraph]] that this Pipeline defined. */
  def toDataflowGraph(): DataflowGraph = {
    // Every dataset needs a query, which is what makes the `d.query.get` below succeed.
    datasets.values.find(_.query.isEmpty).foreach { d =>
      throw DeltaErrors.analysisException(
        s"No query found for dataset '${d.name}' in class '${this.getClass.getName}'")
    }

    def wrapFunc(query: () => Dataset[_]): FlowFunction = {
      new FlowFunction {
        override def call(
            availableInputs: Seq[Input],
            confs: Map[String, String]): FlowFunctionResult = {
          val ctx = PipelineContext(availableInputs)
          // These confs are set before the context is pushed but are still undone by withContext,
          // because they are recorded in the same context.
          confs.foreach { case (k, v) => ctx.setConf(k, v) }
          val df = Pipeline.withContext(ctx) {
            // The user query runs here, on each call, not when the pipeline is defined. Reads
            // inside it resolve against this call's available inputs.
            query().toDF()
          }
          FlowFunctionResult(ctx.batchInputs.toSet, ctx.streamingInputs.toSet, df)
        }
      }
    }

    val flows = datasets.values.map { d =>
      Flow(d.name, this, wrapFunc(d.query.get), d.sparkConf, d.expectations, d.comment)
    }.toSeq
    val tables = datasets.values.flatMap(_.materialization).toSeq
    val sinks = datasets.values.flatMap(_.sink).toSeq
    DataflowGraph(flows, tables, sinks)
  }

  /**
   * Builder pattern to define a dataset.
   */
  class DatasetBuilderImpl(val datasetName: String) extends DatasetBuilder {

    /**
     * `ds` is by-name and wrapped in a closure, so the query is not built until the flow function
     * is called. A second query for the same dataset throws.
     */
    override def query(ds: => Dataset[_]): this.type = update { d =>
      if (d.query.isDefined) {
        throw DeltaErrors.analysisException(s"Found duplicate query for '$datasetName'")
      }
      d.copy(query = Some(() => ds))
    }

    /**
     * `ds.call()` is passed by name, so the Java query is also deferred until evaluation.
     */
    override def query[T](ds: QueryFunction[T]): this.type = query(ds.call())

    private def createExpectation(
        name: String,
        invariant: Column,
        action: ViolationAction): this.type = update { d =>
      // Expectation names are unique per dataset. Appending keeps them in declaration order.
      if (d.expectations.exists(_.name == name)) {
        throw DeltaErrors.analysisException(s"Cannot redefine expectation '$name' " +
          s"for $datasetName")
      }
      d.copy(expectations = d.expectations :+ Expectation(name, invariant, action))
    }

    override def expectOrFail(name: String, invariant: Column): this.type = {
      createExpectation(name, invariant, ViolationAction.Fail)
    }

    override def expectOrFail(name: String, invariant: String): this.type = {
      createExpectation(name, expr(invariant), ViolationAction.Fail)
    }

    override def expectOrDrop(name: String, invariant: Column): this.type = {
      createExpectation(name, invariant, ViolationAction.Drop)
    }

    override def expectOrDrop(name: String, invariant: String): this.type = {
      createExpectation(name, expr(invariant), ViolationAction.Drop)
    }

    override def expect(name: String, invariant: Column): this.type = {
      createExpectation(name, invariant, ViolationAction.Allow)
    }

    override def expect(name: String, invariant: String): this.type = {
      createExpectation(name, expr(invariant), ViolationAction.Allow)
    }

    override def sparkConf(key: String, value: String): this.type = update { d =>
      // Setting the same key again replaces the earlier value.
      d.copy(sparkConf = d.sparkConf + (key -> value))
    }

    override def comment(text: String): this.type = update { d =>
      d.copy(comment = Option(text))
    }

    @Experimental
    override def sink[T](
        func: DataFrame => DataStreamWriter[T],
        userValidation: DataFrame => Unit = _ => ()): Unit = update { d =>
      // Each call replaces any sink already set for this dataset.
      d.copy(sink = Option(Sink(datasetName, Pipeline.this, func, userValidation)))
    }

    @Experimental
    override def javaSink[T](func: SinkFunction[T]): Unit = {
      sink[T](func.call)
    }

    protected def update(
        f: ManagedDataset => ManagedDataset): this.type = {
      // The entry always exists, because builders are only created after createView or createTable
      // has added the dataset.
      datasets.update(datasetName, f(datasets(datasetName)))
      this
    }
  }

  /**
   * Builder pattern to edit a defined table dataset.
   */
  class TableBuilderImpl(datasetName: String)
    extends DatasetBuilderImpl(datasetName) with TableBuilder {

    @varargs
    override def partitionBy(cols: String*): this.type = updateTable { t =>
      // Each call replaces the partition columns rather than adding to them.
      t.copy(partitionColumns = Option(cols))
    }

    override def path(path: String): this.type = updateTable { t =>
      t.copy(path = Option(path))
    }

    override def tableProperty(key: String, value: String): this.type = updateTable { t =>
      t.copy(properties = t.properties + (key -> value))
    }

    private def updateTable(f: Table => Table): this.type = update { d =>
      // The `.get` holds because a TableBuilderImpl is only created by createTable, which always
      // sets a materialization.
      d.copy(materialization = Option(f(d.materialization.get)))
    }
  }
}

/** An internal representation of a dataset. */
private case class ManagedDataset(
    name: String,
    query: Option[() => Dataset[_]] = None,
    sparkConf: Map[String, String] = Map.empty,
    expectations: Seq[Expectation] = Seq.empty,
    materialization: Option[Table] = None,
    comment: Option[String] = None,
    sink: Option[Sink[_]] = None)
