/*
 * Wraps an immutable ASM Type and exposes the descriptor, internal name, slot size and load opcode
 * needed when generating bytecode, with equality delegated to the wrapped type. Instances come
 * only from the companion factories: from a descriptor, an internal name, a dotted class name or
 * an existing ASM type.
 */
package io.heap.gradle.util

import com.google.common.base.MoreObjects
import java.util.Objects
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type as AsmType

class Type private constructor(private val asmType: AsmType) {

  val descriptor: String
    get() = asmType.descriptor

  val internalName: String
    get() = asmType.internalName

  /**
   * Counts local-variable slots: 2 for long and double, 0 for void, 1 otherwise. Method uses it to
   * lay out parameter slots.
   */
  val size: Int
    get() = asmType.size

  /**
   * ASM adapts ILOAD to the type, giving for example LLOAD for long and ALOAD for objects and
   * arrays.
   */
  val varLoadOpcode: Int
    get() = asmType.getOpcode(Opcodes.ILOAD)

  override fun equals(other: Any?): Boolean {
    return if (this === other) {
      true
    } else if (other == null) {
      false
    } else if (other.javaClass != Type::class.java) {
      false
    } else {
      asmType == (other as Type).asmType
    }
  }

  override fun hashCode(): Int {
    return Objects.hashCode(asmType)
  }

  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
        .add("type", internalName)
        .toString()
  }

  fun asAsmType(): AsmType {
    return asmType
  }

  companion object {

    val OBJECT: Type = fromDescriptor("Ljava/lang/Object;")

    fun fromDescriptor(descriptor: String?): Type {
      return Type(AsmType.getType(descriptor))
    }

    /**
     * A null name gives null instead of a Type.
     */
    fun fromInternalName(internalName: String?): Type? {
      return if (internalName == null) {
        null
      } else {
        Type(AsmType.getObjectType(internalName))
      }
    }

    fun from(asmType: AsmType): Type {
      return Type(asmType)
    }

    /**
     * Creates a [Type] from a fully qualified class name. E.g. 'java.lang.Foo.Bar'.
     *
     * @param name a fully qualified class name.
     */
    fun fromClassDataName(name: String): Type? {
      // Dots become slashes, so java.lang.String becomes java/lang/String; because name is
      // non-null, the result is never null here.
      return fromInternalName(name.replace(".", "/"))
    }
  }
}
