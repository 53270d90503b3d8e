package com.nortevik.pipelines.graph

import com.nortevik.sql.transaction.tahoe.DeltaErrors

sealed trait VerbosityLevel {

  /**
   * Whether this verbosity level requires the pipeline to carry through the original inputs. If so,
   * we will have to do more work to make sure there are inputs at the end of the pipeline.
   */
  def requiresInputs: Boolean
}
object VerbosityLevel {

  /**
   * A low verbosity level that does not provide any details to troubleshoot quality expectation
   * violations.
   */
  case object None extends VerbosityLevel {
    override def requiresInputs: Boolean = false
  }

  /**
   * A middle verbosity level that provides information on outputs to the user, but does not carry
   * through any inputs to the end of the pipeline.
   */
  case object Output extends VerbosityLevel {
    /**
     * Only the output row is reported, so no input copies are carried.
     */
    override def requiresInputs: Boolean = false
  }

  /**
   * The highest verbosity level that provides information on inputs and outputs to the user,
   * carrying through inputs to the end of the pipeline to be able to provide those details.
   */
  case object All extends VerbosityLevel {
    override def requiresInputs: Boolean = true
  }

  val default: VerbosityLevel = VerbosityLevel.All

  val allLevels: Seq[VerbosityLevel] = Seq(VerbosityLevel.None, VerbosityLevel.Output, VerbosityLevel.All)

  def parse(level: String): VerbosityLevel = {
    // Matching is case-insensitive against the object name. For example, "output" parses to
    // Output, and anything else fails listing None, Output, All.
    allLevels.find(_.toString.equalsIgnoreCase(level)).getOrElse {
      throw DeltaErrors.analysisException(
        s"Invalid verbosity level '$level'; expected one of [${allLevels.mkString(", ")}]"
      )
    }

  }
}
