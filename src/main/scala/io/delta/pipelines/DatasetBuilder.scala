package io.delta.pipelines

import org.apache.spark.annotation.Experimental
import org.apache.spark.sql.streaming.DataStreamWriter
import org.apache.spark.sql.{Column, DataFrame, Dataset, Row}

/**
 * A builder interface that defines all the available options when defining a dataset in a pipeline.
 * Uses standard SQL syntax types, and supports both SQL and Scala-type arguments where appropriate
 * for convenience.
 */
trait DatasetBuilder {
  /** Name of the dataset to be built. */
  def datasetName: String

  /** Define the query for this dataset. */
  def query(ds: => Dataset[_]): DatasetBuilder

  /**
   * Define the query for this dataset as a Java-compatible function that returns
   * a Dataset.
   */
  def query[T](ds: QueryFunction[T]): DatasetBuilder

  /**
   * Set a SQL expression constraint on this dataset, throwing an exception and failing the pipeline
   * update when the expression is violated.
   */
  def expectOrFail(name: String, invariant: Column): DatasetBuilder

  /**
   * Set a SQL expression constraint on this dataset, throwing an exception and failing the pipeline
   * update when the expression is violated.
   */
  def expectOrFail(name: String, invariant: String): DatasetBuilder

  /**
   * Set a SQL expression constraint on this dataset, dropping any records that violate the
   * expression.
   */
  def expectOrDrop(name: String, invariant: Column): DatasetBuilder

  /**
   * Set a SQL expression constraint on this dataset, dropping any records that violate the
   * expression.
   */
  def expectOrDrop(name: String, invariant: String): DatasetBuilder

  /**
   * Set a SQL expression constraint on this dataset, logging metrics on the number of violations.
   */
  def expect(name: String, invariant: Column): DatasetBuilder

  /**
   * Set a SQL expression constraint on this dataset, logging metrics on the number of violations.
   */
  def expect(name: String, invariant: String): DatasetBuilder

  /** Set a Spark configuration that is specific to this table.
   * Overrides any configuration with the same name that may have been set by the `pipeline`. */
  def sparkConf(key: String, value: String): DatasetBuilder

  /**
   * Set a descriptive comment for the dataset.
   */
  def comment(text: String): DatasetBuilder

  /**
   * :: Experimental ::
   * Define how to output the result of this streaming query to a streaming sink. The resulting
   * query must be a streaming data set for this to work.
   *
   * Example usage:
   * {{{
   *    dataset(...).query(
   *      spark.readStream...
   *    )
   *    .sink(
   *      _.writeStream.option("opt1", "value").foreach(...)
   *    )
   * }}}
   *
   * @param func A function that takes a [[Dataset]] from your query with the correct schema and
   *             returns a [[DataStreamWriter]] that defines the output
   * @param userValidation An optional function that takes a [[DataFrame]] with the correct
   *                       schema to validate user permissions
   */
  @Experimental
  def sink[T](
      func: DataFrame => DataStreamWriter[T],
      userValidation: DataFrame => Unit = _ => { }): Unit

  /**
   * :: Experimental ::
   * Define how to output the result of this streaming query to a streaming sink. The resulting
   * query must be a streaming data set for this to work.
   *
   * Example usage:
   * {{{
   *    dataset(...).query(
   *      spark.readStream...
   *    )
   *    .sink(dataFrame =>
   *      dataFrame.writeStream.option("opt1", "value").foreach(...)
   *    )
   * }}}
   *
   * @param func A function that takes a [[Dataset]] from your query with the correct schema and
   *             returns a [[DataStreamWriter]] that defines the output
   */
  @Experimental
  def javaSink[T](func: SinkFunction[T]): Unit
}

/**
 * Every override narrows the return type to TableBuilder, so a call chain keeps access to
 * partitionBy, path and tableProperty. comment is not overridden and still returns DatasetBuilder,
 * so table-specific calls must come before it in a chain.
 */
trait TableBuilder extends DatasetBuilder {
  /**
   * Partition the dataset by the given columns.
   */
  @scala.annotation.varargs
  def partitionBy(cols: String*): TableBuilder

  /**
   * Specify an external [[path]] where the table should be stored.
   */
  def path(path: String): TableBuilder

  /** Add a table property. */
  def tableProperty(key: String, value: String): TableBuilder

  // Overrides.

  /** @inheritdoc */
  override def query(ds: => Dataset[_]): TableBuilder

  /** @inheritdoc */
  override def query[T](ds: QueryFunction[T]): TableBuilder

  /** @inheritdoc */
  override def expectOrFail(name: String, invariant: Column): TableBuilder

  /** @inheritdoc */
  override def expectOrFail(name: String, invariant: String): TableBuilder

  /** @inheritdoc */
  override def expectOrDrop(name: String, invariant: Column): TableBuilder

  /** @inheritdoc */
  override def expectOrDrop(name: String, invariant: String): TableBuilder

  /** @inheritdoc */
  override def expect(name: String, invariant: Column): TableBuilder

  /** @inheritdoc */
  override def expect(name: String, invariant: String): TableBuilder

  /** @inheritdoc */
  override def sparkConf(key: String, value: String): TableBuilder
}

/**
 * A function that returns a Dataset. Used as the input type for `query` methods.
 */
@FunctionalInterface
trait QueryFunction[T] extends Serializable {
  /**
   * This is the only abstract method, so a Java lambda can be passed where the Scala by-name
   * overload of query cannot be used. It is called with no arguments to produce the dataset. The
   * trait is Serializable, so anything the lambda captures must be serializable too.
   */
  def call(): Dataset[T]
}

/**
 * A function that takes a Dataset and returns a DataStreamWriter. Used as the input type for
 * `javaSink` methods.
 */
@FunctionalInterface
trait SinkFunction[T] extends Serializable {
  /**
   * The input is always an untyped Dataset[Row], whatever the query's element type. T is the
   * writer's type, not the input's. javaSink takes only this function, so unlike sink it has no
   * way to pass a user validation function.
   */
  def call(t: Dataset[Row]): DataStreamWriter[T]
}
