/*
 * Models a JVM method as an owner type, a name and an ASM method type, built from descriptors,
 * instrumentation protobuf messages or ASM handles, and turned back into a MethodRef. Parameter
 * types and their local-variable slots are computed lazily on first use under the instance lock
 * and then cached. For instance methods, both include the receiver as parameter 0. Equality and
 * hashing use only owner, name and method type.
 */
package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec.TargetSpec
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import java.util.Objects
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type as AsmType

class Method private constructor(
  private val ownerAsAsmType: AsmType,
  val name: String,
  private val methodAsmType: AsmType,
  internal val isStatic: Boolean = false
) {

  /**
   * Holds the local-variable slot of each entry of parameterTypes, filled once by
   * populateParamToLocalsSlot.
   */
  private var paramToLocalsSlot: IntArray? = null
  private lateinit var parameterTypesCache: Array<Type>

  /**
   * Filled through addAnnotation and written out only by toMethodRef(true); not part of equality.
   */
  private val annotations: MutableList<Type> = mutableListOf()

  val descriptor: String
    get() = methodAsmType.descriptor

  val owner: Type
    get() = Type.from(ownerAsAsmType)

  val parameterTypes: Array<Type>
    get() {
      populateParameterTypes()
      return parameterTypesCache
    }

  /**
   * Returns a new instance with the same name, descriptor and static flag; annotations and cached
   * arrays are not carried over.
   */
  fun withOwner(newOwner: Type): Method {
    return Method(newOwner.asAsmType(), name, methodAsmType, isStatic)
  }

  /**
   * For instance methods, index i counts the receiver, so i = 0 gives the owner type; an
   * out-of-range i throws from the array access.
   */
  fun getTypeForParameter(i: Int): Type? {
    populateParameterTypes()
    return parameterTypesCache[i]
  }

  fun getLocalsSlotForParameter(i: Int): Int {
    populateParamToLocalsSlot()
    return paramToLocalsSlot!![i]
  }

  private fun populateParamToLocalsSlot() {
    synchronized(this) {
      if (paramToLocalsSlot == null) {
        val parameterTypes = parameterTypes
        paramToLocalsSlot = IntArray(parameterTypes.size)
        // Each parameter starts where the previous one ended, and long and double take two slots.
        // For example, an instance method (JI)V gives types [owner, long, int] and slots [0, 1,
        // 3].
        var nextSlot = 0
        for (i in parameterTypes.indices) {
          paramToLocalsSlot!![i] = nextSlot
          nextSlot += parameterTypes[i].size
        }
      }
    }
  }

  private fun populateParameterTypes() {
    synchronized(this) {
      // Checking under the lock means concurrent callers compute the cache only once.
      if (!::parameterTypesCache.isInitialized) {
        val asmArgTypes: Array<AsmType> = methodAsmType.argumentTypes
        val parameterTypesCacheList = ArrayList<Type>()
        if (!isStatic) {
          // For non-static methods, the first local slot contains "this".
          parameterTypesCacheList.add(Type.from(ownerAsAsmType))
        }
        for (t in asmArgTypes) {
          parameterTypesCacheList.add(Type.from(t))
        }
        parameterTypesCache = parameterTypesCacheList.toTypedArray()
      }
    }
  }

  fun addAnnotation(type: Type) {
    annotations.add(type)
  }

  override fun toString(): String {
    return "${if (isStatic) "static " else ""}${owner.descriptor}.$name${descriptor}"
  }

  /**
   * isStatic and annotations are ignored, so static and non-static methods with the same owner,
   * name and descriptor compare equal; hashCode uses the same three fields.
   */
  override fun equals(other: Any?): Boolean {
    return if (other == null) {
      false
    } else if (this === other) {
      true
    } else if (other.javaClass != Method::class.java) {
      false
    } else {
      val otherCast = other as Method
      ownerAsAsmType == otherCast.ownerAsAsmType
          && name == otherCast.name
          && methodAsmType == otherCast.methodAsmType
    }
  }

  override fun hashCode(): Int {
    return Objects.hash(ownerAsAsmType, name, methodAsmType)
  }

  /**
   * Parameter types come from the descriptor alone, so the receiver that parameterTypes adds is
   * never listed here.
   */
  fun toMethodRef(includeAnnotations: Boolean = false): MethodRef {
    val builder = MethodRef.newBuilder()
        .setReturnType(methodAsmType.returnType.descriptor)
        .addAllParameterTypes(methodAsmType.argumentTypes.map(AsmType::getDescriptor))
        .setClassName(owner.descriptor)
        .setName(name)
    if (includeAnnotations) {
      builder.addAllMethodAnnotations(annotations.map(Type::descriptor))
    }
    return builder.build()
  }

  companion object {

    fun fromParts(owner: Type, name: String, descriptor: String?) = Method(owner.asAsmType(), name, AsmType.getMethodType(descriptor))

    fun fromParts(owner: Type, name: String, descriptor: String?, isStatic: Boolean) = Method(owner.asAsmType(), name, AsmType.getMethodType(descriptor), isStatic)

    /**
     * The return and parameter descriptors are rebuilt into one method type, and the result is
     * always non-static.
     */
    fun from(methodRef: MethodRef): Method {
      val asmReturnType = AsmType.getType(methodRef.returnType)
      val asmParameterTypes = methodRef.parameterTypesList
          .map(AsmType::getType)
      return Method(
          AsmType.getType(methodRef.className),
          methodRef.name,
          AsmType.getMethodType(asmReturnType, *asmParameterTypes.toTypedArray()))
    }

    fun from(targetSpec: TargetSpec): Method {
      // Only the three kinds that carry a single MethodRef are converted; the other listed kinds
      // throw UnsupportedOperationException, and an unset or unrecognised kind throws
      // IllegalStateException.
      val methodRef = when (targetSpec.kindCase) {
        TargetSpec.KindCase.IMPLEMENTATIONS -> targetSpec.implementations
        TargetSpec.KindCase.OVERRIDES -> targetSpec.overrides
        TargetSpec.KindCase.METHOD -> targetSpec.method
        TargetSpec.KindCase.HIGHEST_OVERRIDES, TargetSpec.KindCase.ALL_METHODS, TargetSpec.KindCase.ALL_ORDINARY_METHODS -> throw UnsupportedOperationException("Unhandled instrumentation target kind: ${targetSpec.kindCase}.")
        else -> throw IllegalStateException("Unknown instrumentation target kind: ${targetSpec.kindCase}.")
      }
      return from(methodRef)
    }

    fun from(handle: Handle): Method {
      // Handle tags are plain values, not bit flags; only these kinds refer to static members.
      val isStatic = handle.tag == Opcodes.H_GETSTATIC
          || handle.tag == Opcodes.H_PUTSTATIC
          || handle.tag == Opcodes.H_INVOKESTATIC
      // The handle owner is an internal name, hence getObjectType rather than getType.
      return Method(
          AsmType.getObjectType(handle.owner),
          handle.name,
          AsmType.getMethodType(handle.desc),
          isStatic
      )
    }

  }

}
