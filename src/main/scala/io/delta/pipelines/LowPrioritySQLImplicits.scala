package io.delta.pipelines

import scala.reflect.runtime.universe.TypeTag

import org.apache.spark.sql.{Encoder, Encoders}

/**
 * Lower priority implicit methods for creating [[Encoder]]s.
 */
trait LowPrioritySQLImplicits {
  /**
   * Creates an [[Encoder]] for a given product type.
   */
  implicit def newProductEncoder[T <: Product : TypeTag]: Encoder[T] = Encoders.product[T]
}
