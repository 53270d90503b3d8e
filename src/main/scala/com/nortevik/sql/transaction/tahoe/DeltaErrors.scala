package com.nortevik.sql.transaction.tahoe

import org.apache.spark.sql.AnalysisException

/** Builds the errors that the pipeline code throws. */
object DeltaErrors {
  /** The constructor is protected[sql], so an anonymous subclass calls it. */
  def analysisException(msg: String): AnalysisException = new AnalysisException(msg) {}
}
