package com.nortevik.pipelines.graph

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.{coalesce, lit}

/** What happens to a row that violates an expectation. */
sealed trait ViolationAction

object ViolationAction {
  /** Stops the query. */
  case object Fail extends ViolationAction
  /** Removes the row from the output. */
  case object Drop extends ViolationAction
  /** Keeps the row and counts the violation. */
  case object Allow extends ViolationAction
}

/** A named data-quality invariant on a flow's output rows. */
case class Expectation(name: String, invariant: Column, action: ViolationAction) {
  /** The invariant with a null result counted as a violation. */
  def nonNullInv: Column = coalesce(invariant, lit(false))
}
