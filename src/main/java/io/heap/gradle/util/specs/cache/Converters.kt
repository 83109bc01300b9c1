/*
 * Converts instrumentation specs in both directions between Gradle managed objects, which hold
 * each value in a Property or ListProperty, and the matching protobuf messages. The toProto
 * functions read every property with get() and fill a protobuf builder, recursing into nested
 * specs. The toGradle functions create instances through project.objects.newInstance and set or
 * append each field from the message. Each oneof or enum is mapped case by case, and some
 * unrecognised cases end in an exception. toProtoView and InstrumentationSpecsContainer.toGradle
 * are the top-level entry points; the other functions are the nested steps they call.
 */
package io.heap.gradle.util.specs.cache

import com.google.protobuf.Empty
import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import org.gradle.api.Project

/**
 * Builds the service view from the cache by converting every grouped spec list to protobuf.
 * mapValues keeps each key and the map's iteration order. Gradle's Property.get() throws when a
 * property has no value, so all four cache properties must be set before this is called.
 */
internal fun InstrumentationSpecsContainerCache.toProtoView() =
    InstrumentationSpecsService.ContainerView(
        injectionSpecsGroupedMap.get().mapValues { it.value.toProto() },
        replacementSpecsGroupedMap.get().mapValues { it.value.toProto() },
        classPrefixBlocklist.get(),
        callerClassPrefixInvocationBlocklist.get()
    )

/**
 * Converts each injection spec in list order, so a list of three specs gives a protobuf list of
 * three in the same positions.
 */
internal fun InstructionInjectionSpecList.toProto(): List<InstrumentationSpecProtos.InstrumentationSpec> =
    this.injectionSpecList.get().map { it.toProto() }

/**
 * Same as the injection list conversion, but for replacement specs; element order is preserved.
 */
internal fun InvocationReplacementSpecList.toProto(): List<InstrumentationSpecProtos.InvocationReplacementSpec> =
    this.invocationReplacementSpecList.get().map { it.toProto() }

/**
 * Inside run the builder is the inner receiver, so a name the builder also has would resolve to
 * the builder's own field. Those names are qualified with this@toProto so they read the spec's
 * property instead.
 */
internal fun InstructionInjectionSpec.toProto(): InstrumentationSpecProtos.InstrumentationSpec =
    InstrumentationSpecProtos.InstrumentationSpec.newBuilder().run {
        name = specName.get()
        description = this@toProto.description.get()
        // The Gradle side calls this field targetSpec, while the protobuf field is target.
        target = targetSpec.get().toProto()
        call = this@toProto.call.get().toProto()
        addAllCaptures(this@toProto.captures.get().map { it.toProto() })
        // addAll appends, which is correct here because the builder is new and its repeated fields
        // start empty.
        addAllClassPrefixAllowlist(classPrefixAllowlist.get())
        instrumentationSpecGroup = this@toProto.instrumentationSpecGroup.get()

        // build() is the last expression of run, so the finished message is what the function
        // returns.
        build()
    }

/**
 * Mirrors the injection spec conversion and adds the replacement-only fields: the replacement
 * method, the blocklist, extra captures, precedence order and the application rule.
 */
internal fun InvocationReplacementSpec.toProto(): InstrumentationSpecProtos.InvocationReplacementSpec =
    InstrumentationSpecProtos.InvocationReplacementSpec.newBuilder().run {
        name = specName.get()
        description = this@toProto.description.get()
        target = this@toProto.target.get().toProto()
        replacement = this@toProto.replacement.get().toProto()
        addAllClassPrefixBlocklist(this@toProto.classPrefixBlocklist.get())
        addAllExtraArgumentCaptures(this@toProto.extraArgumentCaptures.get().map { it.toProto() })
        // The precedence value is copied unchanged; nothing in this conversion reorders specs by
        // it.
        precedenceOrder = this@toProto.precedenceOrder.get()
        // The nested rule is converted by SpecApplicationRule.toProto, which throws on an unknown
        // AnyOrAll value.
        specApplicationRule = this@toProto.specApplicationRule.get().toProto()
        build()
    }

internal fun TargetSpec.toProto(): InstrumentationSpecProtos.InstrumentationSpec.TargetSpec =
    InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.newBuilder().run {
        // Assigning one oneof field on the builder selects that case. The all-methods kinds carry
        // no data, so the Empty default instance is assigned only to record which case was chosen.
        when (val kind = this@toProto.kind.get()) {
            is MethodTargetSpecKind -> method = kind.method.get().toProto()
            is ImplementationsTargetSpecKind -> implementations = kind.implementations.get().toProto()
            is OverridesTargetSpecKind -> overrides = kind.overrides.get().toProto()
            is HighestOverridesSpecKind -> highestOverrides = kind.highestOverrides.get().toProto()
            is AllMethodsTargetSpecKind -> allMethods = Empty.getDefaultInstance()
            is AllOrdinaryMethodsTargetSpecKind -> allOrdinaryMethods = Empty.getDefaultInstance()
        }
        build()
    }

/**
 * The Gradle property methodName is written to the protobuf field name. Parameter types and
 * annotations keep their list order.
 */
internal fun MethodRef.toProto(): InstrumentationSpecProtos.MethodRef =
    InstrumentationSpecProtos.MethodRef.newBuilder().run {
        className = this@toProto.className.get()
        name = this@toProto.methodName.get()
        returnType = this@toProto.returnType.get()
        addAllParameterTypes(this@toProto.parameterTypes.get())
        addAllMethodAnnotations(this@toProto.methodAnnotations.get())
        build()
    }

/**
 * Each Capture kind becomes the matching oneof case. For example, an ArgIndexCaptureKind whose
 * argIndex is 2 yields a Capture whose case is ARG_INDEX and whose argIndex is 2.
 */
internal fun Capture.toProto(): InstrumentationSpecProtos.Capture =
    InstrumentationSpecProtos.Capture.newBuilder().run {
        // Unlike the target and filter conversions, this when has an else branch: a kind class not
        // listed here fails fast with IllegalStateException instead of leaving the oneof unset.
        when (val captureKind = kind.get()) {
            is ArgIndexCaptureKind -> argIndex = captureKind.argIndex.get()
            is StringLiteralCaptureKind -> stringLiteral = captureKind.stringLiteral.get()
            is InstrumentedClassNameCaptureKind -> instrumentedClassName = Empty.getDefaultInstance()
            is InstrumentedMethodNameCaptureKind -> instrumentedMethodName = Empty.getDefaultInstance()
            is FieldInfoCaptureKind -> fieldInfo = captureKind.fieldInformation.get().toProto()
            else -> throw IllegalStateException("Unrecognized Capture kind: ${captureKind::class.java.name}.")
        }
        // The message is built after exactly one kind field has been assigned.
        build()
    }

internal fun SpecApplicationRule.toProto(): InstrumentationSpecProtos.SpecApplicationRule =
    InstrumentationSpecProtos.SpecApplicationRule.newBuilder().run {
        // Maps the Gradle enum to the protobuf enum by matching constant, so ALL becomes ALL and
        // ANY becomes ANY. Any other value throws.
        anyOrAll = when (this@toProto.anyOrAll.get()) {
            AnyOrAll.ALL -> InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ALL
            AnyOrAll.ANY -> InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ANY
            else -> throw IllegalStateException("Unrecognized AnyOrAll enum: ${this@toProto.anyOrAll.get()}")
        }
        // Filters are converted in order. How the list is combined, by ANY or ALL, is recorded in
        // the field set above.
        addAllFilters(this@toProto.filters.get().map { it.toProto() })
        build()
    }

/**
 * Each Filter holds one criterion, which becomes the matching oneof field. Every listed case
 * carries a single string.
 */
internal fun Filter.toProto(): InstrumentationSpecProtos.SpecApplicationRule.Filter =
    InstrumentationSpecProtos.SpecApplicationRule.Filter.newBuilder().run {
        when (val criterion = this@toProto.criterion.get()) {
            is CallerClassRegexFilterCriterion -> callerClassRegex = criterion.callerClassRegex.get()
            is CallerClassSuperclassNameFilterCriterion -> callerClassSuperclassName = criterion.callerClassSuperclassName.get()
            is CallerClassInterfaceNameFilterCriterion -> callerClassInterfaceName = criterion.callerClassInterfaceName.get()
            is CallerMethodRegexFilterCriterion -> callerMethodRegex = criterion.callerMethodRegex.get()
            is CallerMethodDescriptorFilterCriterion -> callerMethodDescriptor = criterion.callerMethodDescriptor.get()
            is CallerMethodAnnotationFilterCriterion -> callerMethodAnnotation = criterion.callerMethodAnnotation.get()
        }
        build()
    }

internal fun FieldInformation.toProto(): InstrumentationSpecProtos.Capture.FieldInformation =
    InstrumentationSpecProtos.Capture.FieldInformation.newBuilder().run {
        // The opcode is stored as a oneof of empty markers, not as a value. Only GETFIELD,
        // GETFIELD_LOADTHIS and GETSTATIC have a case; any other Opcode throws.
        when (this@toProto.opcode.get()) {
            Opcode.GETFIELD -> getfield = Empty.getDefaultInstance()
            Opcode.GETFIELD_LOADTHIS -> getfieldLoadthis = Empty.getDefaultInstance()
            Opcode.GETSTATIC -> getstatic = Empty.getDefaultInstance()
            else -> throw IllegalStateException("Unrecognized Opcode case: ${this@toProto.opcode.get()}.")
        }
        owner = this@toProto.owner.get()
        // The Gradle property fieldName maps to the protobuf field name.
        name = this@toProto.fieldName.get()
        fieldDescriptor = this@toProto.fieldDescriptor.get()
        build()
    }

/**
 * Creates a fresh managed cache and fills it from the container. Each grouped map value is a list
 * of protobuf specs, and the compiler picks the toGradle overload below by the list's element
 * type. The two blocklists are copied from the container's instrumentationSpecList.
 */
internal fun InstrumentationSpecsContainer.toGradle(project: Project): InstrumentationSpecsContainerCache =
    project.objects.newInstance(InstrumentationSpecsContainerCache::class.java).apply {
        // The source map is named by target name, and the cache stores it under
        // injectionSpecsGroupedMap. Keys pass through unchanged.
        injectionSpecsGroupedMap.set(
            injectionSpecsGroupedByTargetNameMap.mapValues { it.value.toGradle(project) }
        )
        replacementSpecsGroupedMap.set(
            replacementSpecsGroupedByNameAndDescriptor.mapValues { it.value.toGradle(project) }
        )
        // The protobuf repeated field is exposed as a List with the List suffix on its name; it is
        // set as the whole value of the property.
        classPrefixBlocklist.set(instrumentationSpecList.classPrefixBlocklistList)
        callerClassPrefixInvocationBlocklist.set(instrumentationSpecList.callerClassPrefixInvocationBlocklistList)
    }

/**
 * Converts each protobuf injection spec in order and appends the results to the new instance's
 * list property.
 */
internal fun List<InstrumentationSpecProtos.InstrumentationSpec>.toGradle(project: Project): InstructionInjectionSpecList =
    project.objects.newInstance(InstructionInjectionSpecList::class.java).apply {
        injectionSpecList.addAll(this@toGradle.map { it.toGradle(project) })
    }

// Distinct JVM name avoids a signature clash with the other List overload after type erasure.
@JvmName("replacementSpecsToGradle")
internal fun List<InstrumentationSpecProtos.InvocationReplacementSpec>.toGradle(project: Project): InvocationReplacementSpecList =
    project.objects.newInstance(InvocationReplacementSpecList::class.java).apply {
        invocationReplacementSpecList.addAll(this@toGradle.map { it.toGradle(project) })
    }

/**
 * Proto getters return defaults for unset fields. If target was never set, its kindCase is
 * KIND_NOT_SET, so the call below throws UnsupportedOperationException.
 */
internal fun InstrumentationSpecProtos.InstrumentationSpec.toGradle(project: Project): InstructionInjectionSpec =
    project.objects.newInstance(InstructionInjectionSpec::class.java).apply {
        specName.set(this@toGradle.name)
        description.set(this@toGradle.description)
        targetSpec.set(this@toGradle.target.toGradle(project))
        call.set(this@toGradle.call.toGradle(project))
        // Captures are converted one by one, and a capture with an unset or unknown kind throws
        // from Capture.toGradle.
        captures.addAll(this@toGradle.capturesList.map { it.toGradle(project) })
        classPrefixAllowlist.addAll(this@toGradle.classPrefixAllowlistList)
        instrumentationSpecGroup.set(this@toGradle.instrumentationSpecGroup)
    }

/**
 * Mirrors the injection spec conversion for replacement specs. Both the target and the replacement
 * are MethodRef messages, converted by MethodRef.toGradle.
 */
internal fun InstrumentationSpecProtos.InvocationReplacementSpec.toGradle(project: Project): InvocationReplacementSpec =
    project.objects.newInstance(InvocationReplacementSpec::class.java).apply {
        specName.set(this@toGradle.name)
        description.set(this@toGradle.description)
        target.set(this@toGradle.target.toGradle(project))
        replacement.set(this@toGradle.replacement.toGradle(project))
        classPrefixBlocklist.addAll(this@toGradle.classPrefixBlocklistList)
        extraArgumentCaptures.addAll(this@toGradle.extraArgumentCapturesList.map { it.toGradle(project) })
        precedenceOrder.set(this@toGradle.precedenceOrder)
        // An unset rule arrives as the default message, whose AnyOrAll value has no ALL or ANY
        // case, so SpecApplicationRule.toGradle would throw.
        specApplicationRule.set(this@toGradle.specApplicationRule.toGradle(project))
    }

/**
 * Dispatches on kindCase and wraps the payload in a new kind object of the matching class, then
 * sets it on kind. KIND_NOT_SET and any case not listed reach the else branch and throw.
 */
internal fun InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.toGradle(project: Project): TargetSpec =
    project.objects.newInstance(TargetSpec::class.java).apply {
        when (kindCase) {
            InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.METHOD ->
                kind.set(
                    project.objects.newInstance(MethodTargetSpecKind::class.java).apply {
                        method.set(this@toGradle.method.toGradle(project))
                    }
                )
            InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.IMPLEMENTATIONS ->
                kind.set(
                    project.objects.newInstance(ImplementationsTargetSpecKind::class.java).apply {
                        implementations.set(this@toGradle.implementations.toGradle(project))
                    }
                )
            InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.OVERRIDES ->
                kind.set(
                    project.objects.newInstance(OverridesTargetSpecKind::class.java).apply {
                        overrides.set(this@toGradle.overrides.toGradle(project))
                    }
                )
            InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.HIGHEST_OVERRIDES ->
                kind.set(
                    project.objects.newInstance(HighestOverridesSpecKind::class.java).apply {
                        highestOverrides.set(this@toGradle.highestOverrides.toGradle(project))
                    }
                )
            // The two all-methods kinds have no fields, so a new instance of the kind class is the
            // whole value.
            InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.ALL_METHODS ->
                kind.set(project.objects.newInstance(AllMethodsTargetSpecKind::class.java))
            InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.ALL_ORDINARY_METHODS ->
                kind.set(project.objects.newInstance(AllOrdinaryMethodsTargetSpecKind::class.java))
            else ->
                throw UnsupportedOperationException("Unsupported TargetSpec kind: $kindCase.")
        }
    }

/**
 * Reverses MethodRef.toProto, so the protobuf name goes back into methodName. Both repeated fields
 * are appended in order.
 */
internal fun InstrumentationSpecProtos.MethodRef.toGradle(project: Project): MethodRef =
    project.objects.newInstance(MethodRef::class.java).apply {
        className.set(this@toGradle.className)
        methodName.set(this@toGradle.name)
        returnType.set(this@toGradle.returnType)
        parameterTypes.addAll(this@toGradle.parameterTypesList)
        methodAnnotations.addAll(this@toGradle.methodAnnotationsList)
    }

/**
 * Mirrors Capture.toProto: one case per kind, and kinds with no payload become bare instances.
 * KIND_NOT_SET throws UnsupportedOperationException here, while the reverse direction throws
 * IllegalStateException.
 */
internal fun InstrumentationSpecProtos.Capture.toGradle(project: Project): Capture =
    project.objects.newInstance(Capture::class.java).apply {
        when (kindCase) {
            InstrumentationSpecProtos.Capture.KindCase.ARG_INDEX ->
                kind.set(
                    project.objects.newInstance(ArgIndexCaptureKind::class.java).apply {
                        argIndex.set(this@toGradle.argIndex)
                    }
                )
            InstrumentationSpecProtos.Capture.KindCase.STRING_LITERAL ->
                kind.set(
                    project.objects.newInstance(StringLiteralCaptureKind::class.java).apply {
                        stringLiteral.set(this@toGradle.stringLiteral)
                    }
                )
            InstrumentationSpecProtos.Capture.KindCase.INSTRUMENTED_CLASS_NAME ->
                kind.set(project.objects.newInstance(InstrumentedClassNameCaptureKind::class.java))
            InstrumentationSpecProtos.Capture.KindCase.INSTRUMENTED_METHOD_NAME ->
                kind.set(project.objects.newInstance(InstrumentedMethodNameCaptureKind::class.java))
            InstrumentationSpecProtos.Capture.KindCase.FIELD_INFO ->
                kind.set(
                    project.objects.newInstance(FieldInfoCaptureKind::class.java).apply {
                        // The nested field information goes through FieldInformation.toGradle,
                        // which throws when no opcode case is set.
                        fieldInformation.set(this@toGradle.fieldInfo.toGradle(project))
                    }
                )
            else ->
                throw UnsupportedOperationException("Unsupported Capture kind: $kindCase.")
        }
    }

/**
 * Reads which opcode marker is set and turns it back into the Opcode enum. For example, the
 * GETSTATIC case gives Opcode.GETSTATIC.
 */
internal fun InstrumentationSpecProtos.Capture.FieldInformation.toGradle(project: Project): FieldInformation =
    project.objects.newInstance(FieldInformation::class.java).apply {
        opcode.set(
            when (this@toGradle.opcodeCase) {
                // OPCODE_NOT_SET and any unlisted case fall through to the else branch below and
                // throw.
                InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETFIELD -> Opcode.GETFIELD
                InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETFIELD_LOADTHIS -> Opcode.GETFIELD_LOADTHIS
                InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETSTATIC -> Opcode.GETSTATIC
                else ->
                    throw UnsupportedOperationException("Unsupported Opcode case: ${this@toGradle.opcodeCase}.")
            }
        )
        // Owner, name and descriptor are plain strings; unset ones read as the protobuf default.
        owner.set(this@toGradle.owner)
        fieldName.set(this@toGradle.name)
        fieldDescriptor.set(this@toGradle.fieldDescriptor)
    }

/**
 * Rebuilds the rule from the protobuf enum and its filter list.
 */
internal fun InstrumentationSpecProtos.SpecApplicationRule.toGradle(project: Project): SpecApplicationRule =
    project.objects.newInstance(SpecApplicationRule::class.java).apply {
        anyOrAll.set(
            when (val anyOrAll = this@toGradle.anyOrAll) {
                // Only ALL and ANY are accepted. Every other enum value, including one with no
                // Gradle counterpart, throws.
                InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ALL -> AnyOrAll.ALL
                InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ANY -> AnyOrAll.ANY
                else ->
                    throw UnsupportedOperationException("Unsupported AnyOrAll oneof: $anyOrAll.")
            }
        )
        // Filters are appended in message order, and each is converted by Filter.toGradle.
        filters.addAll(this@toGradle.filtersList.map { it.toGradle(project) })
    }

internal fun InstrumentationSpecProtos.SpecApplicationRule.Filter.toGradle(project: Project): Filter =
    project.objects.newInstance(Filter::class.java).apply {
        // Each criterion case creates its own criterion class holding the single string.
        // CRITERION_NOT_SET reaches the else branch, so a filter with no criterion cannot be read
        // back.
        when (criterionCase) {
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_REGEX ->
                criterion.set(
                    project.objects.newInstance(CallerClassRegexFilterCriterion::class.java).apply {
                        callerClassRegex.set(this@toGradle.callerClassRegex)
                    }
                )
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_SUPERCLASS_NAME ->
                criterion.set(
                    project.objects.newInstance(CallerClassSuperclassNameFilterCriterion::class.java).apply {
                        callerClassSuperclassName.set(this@toGradle.callerClassSuperclassName)
                    }
                )
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_INTERFACE_NAME ->
                criterion.set(
                    project.objects.newInstance(CallerClassInterfaceNameFilterCriterion::class.java).apply {
                        callerClassInterfaceName.set(this@toGradle.callerClassInterfaceName)
                    }
                )
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_REGEX ->
                criterion.set(
                    project.objects.newInstance(CallerMethodRegexFilterCriterion::class.java).apply {
                        callerMethodRegex.set(this@toGradle.callerMethodRegex)
                    }
                )
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_DESCRIPTOR ->
                criterion.set(
                    project.objects.newInstance(CallerMethodDescriptorFilterCriterion::class.java).apply {
                        callerMethodDescriptor.set(this@toGradle.callerMethodDescriptor)
                    }
                )
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_ANNOTATION ->
                criterion.set(
                    project.objects.newInstance(CallerMethodAnnotationFilterCriterion::class.java).apply {
                        callerMethodAnnotation.set(this@toGradle.callerMethodAnnotation)
                    }
                )
            else ->
                throw UnsupportedOperationException("Unsupported filter Criterion case: $criterionCase.")
        }
    }
