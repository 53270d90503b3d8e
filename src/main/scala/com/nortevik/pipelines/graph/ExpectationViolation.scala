/*
 * Carries expectation violations as JSON inside RuntimeException messages and recovers them from
 * thrown exceptions. toRuntimeException prefixes the serialized violation with a fixed marker and,
 * when input data was missing, appends a trailing note. fromException walks the cause chain for a
 * message starting with that marker and parses the JSON between marker and note.
 */
package com.nortevik.pipelines.graph

import com.nortevik.pipelines.util.JsonUtils
import com.fasterxml.jackson.databind.JsonNode

import scala.collection.mutable

/** Describes one or more expectation violations on an output record. */
case class ExpectationViolation(flowName: String, verboseInfo: Option[VerboseExpectationInfo] = None) {
  def toRuntimeException(): RuntimeException = {
    // The appended note must equal the suffix fromException strips, or parsing would see extra
    // text.
    val exceptionMsg = if (verboseInfo.exists(_.missingInputData)) {
      s"${ExpectationViolation.expectationViolatedString} " +
        s"${JsonUtils.toJson(this)} " +
        ExpectationViolation.unknownInputString
    } else {
      s"${ExpectationViolation.expectationViolatedString} ${JsonUtils.toJson(this)}"
    }
    new RuntimeException(exceptionMsg)
  }
}

case class VerboseExpectationInfo(
  expectationsViolated: Seq[String],
  inputData: Option[Map[String, JsonNode]],
  outputRecord: JsonNode,
  missingInputData: Boolean
)

object ExpectationViolation {

  val expectationViolatedString: String = "Expectation violated:"
  val unknownInputString: String = "Input could not be determined from the violating output record."

  /**
   * Lets callers match any Throwable with case ExpectationViolation(v).
   */
  def unapply(t: Throwable): Option[ExpectationViolation] = fromException(t)

  def fromException(ex: Throwable): Option[ExpectationViolation] = {
    // Records throwables already inspected so a cyclic cause chain ends with None instead of
    // recursing forever.
    val visited = mutable.HashSet.empty[Throwable]

    def fromExceptionHelper(ex: Option[Throwable]): Option[ExpectationViolation] = ex match {
      // Null messages are skipped; the first throwable in the chain whose message starts with the
      // marker wins.
      case Some(ex) if Option(ex.getMessage).exists(m => m.startsWith(expectationViolatedString)) =>
        // The RuntimeException is only considered to be an expectation violation if it starts with
        // "Expectation violated:".
        val expectationViolationMessage = ex.getMessage
          .stripPrefix(expectationViolatedString)
          .stripSuffix(unknownInputString)
        Some(JsonUtils.fromJson[ExpectationViolation](expectationViolationMessage))
      case Some(ex) if !visited.contains(ex) =>
        visited.add(ex)
        fromExceptionHelper(Option(ex.getCause))
      case _ => None
    }
    fromExceptionHelper(Option(ex))
  }
}

object VerboseExpectationInfo {

  def apply(
      expectationsViolated: Seq[String],
      inputData: Option[Map[String, String]],
      outputRecord: String,
      missingInputData: Boolean): VerboseExpectationInfo = {
    val inputAsJson = if (inputData.isDefined) {
      // Each string value is parsed into a JsonNode; None stays None.
      Some(inputData.get.map { case (k, v) => k -> JsonUtils.asJsonNode(v) })
    } else None
    val outputAsJson = JsonUtils.asJsonNode(outputRecord)
    new VerboseExpectationInfo(expectationsViolated, inputAsJson, outputAsJson, missingInputData)
  }
}
