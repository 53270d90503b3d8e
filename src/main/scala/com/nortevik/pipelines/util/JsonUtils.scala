/*
 * Turns values into JSON text and parses text back, into a given class or into a tree, through one
 * shared Jackson mapper that has Scala support registered.
 */
package com.nortevik.pipelines.util

import scala.reflect.ClassTag

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule

/** JSON reading and writing on one ObjectMapper that knows Scala's types. */
object JsonUtils {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  def toJson(obj: Any): String = mapper.writeValueAsString(obj)

  /**
   * Only T's erased runtime class reaches Jackson, so type arguments of T are not seen.
   */
  def fromJson[T: ClassTag](json: String): T =
    mapper.readValue(json, implicitly[ClassTag[T]].runtimeClass.asInstanceOf[Class[T]])

  def asJsonNode(json: String): JsonNode = mapper.readTree(json)
}
