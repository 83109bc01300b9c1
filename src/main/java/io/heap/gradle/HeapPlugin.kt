package io.heap.gradle

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.dsl.CommonExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.DslExtension
import com.google.common.io.ByteStreams
import io.heap.gradle.config.HeapConfigExtension
import io.heap.gradle.config.HeapVariantDslExtension
import io.heap.gradle.instrumentation.inspector.InjectionClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.LambdaClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.ReplacementClassInspectorFactory
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.SignedJarClassExclusionService
import io.heap.gradle.services.TransformDataService
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.LogLevel
import io.heap.gradle.util.specs.AarPbtxtFileProvider
import io.heap.gradle.util.specs.CustomSpecsPbtxtFileProvider
import io.heap.gradle.util.specs.DependencySubstitutionPbtxtFileProvider
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import io.heap.gradle.util.specs.PbtxtFileProvider
import io.heap.gradle.util.specs.cache.toGradle
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ResolvableDependencies
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import org.gradle.api.file.RegularFile
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Provider

/**
 * Gradle plugin entry point. All state is kept per variant in local variables and shared build
 * services; the class itself keeps no fields beyond the companion constants.
 */
class HeapPlugin : Plugin<Project> {
    companion object {
        private const val MIN_SUPPORTED_AGP_MAJOR_VERSION = 7
        private const val MIN_SUPPORTED_AGP_MINOR_VERSION = 2
        /**
         * The lowest supported Android Gradle Plugin version is 7.2. The comparison in apply uses
         * AndroidPluginVersion ordering, so 7.1 is rejected while 7.2 and 8.0 pass.
         */
        private val MIN_SUPPORTED_AGP_VERSION =
            AndroidPluginVersion(
                MIN_SUPPORTED_AGP_MAJOR_VERSION,
                MIN_SUPPORTED_AGP_MINOR_VERSION,
            )

        /**
         * This is the entry path inside the resource JAR where the filtered mapping lines are
         * written. copyJarEntries also checks for this name while copying.
         */
        private const val HEAP_CLASS_MAPPINGS_JAR_ENTRY =
            "com/heapanalytics/android/internal/heap_class_mappings.txt"
        /**
         * When several JAR inputs feed a packaging task, the JAR that contains an entry with
         * exactly this name is taken as the resource JAR.
         */
        private const val MAGIC_ENTRY_NAME = "com/heapanalytics/android/internal/EventProtos.java"
        private const val JAR_EXT = "jar"

        /**
         * This JVM system property is read from the Gradle process, for example
         * -Dheap.logging=debug, to set the plugin's log level.
         */
        private const val HEAP_LOG_LEVEL_SYSTEM_PROP = "heap.logging"
    }

    /**
     * The setup order is: fail fast on non-application modules, set the log level, register the
     * "heap" DSL, check the AGP version, and then defer all per-variant work to onVariants. The
     * unknown-level message is written before any variant is configured, so it appears once for
     * each time the plugin is applied.
     */
    override fun apply(project: Project) {
        // This check ensures the plugin is only applied to application modules.
        val extension = project.extensions.findByType(ApplicationExtension::class.java)
            ?: throw HeapGradleException(
                "Heap only supports Android application projects. Please make sure you have only " +
                    "applied the Heap plugin in the module that uses the Android application plugin " +
                    "(com.android.application).",
            )

        // An unset property yields "", which the when below maps to INFO. Matching goes through
        // lowercase(), so "DEBUG" and "debug" both select DEBUG.
        val heapLogLvl = System.getProperty(HEAP_LOG_LEVEL_SYSTEM_PROP, "")
        HeapLogger.logLevel = when (heapLogLvl.lowercase()) {
            "trace" -> LogLevel.TRACE
            "debug" -> LogLevel.DEBUG
            "info" -> LogLevel.INFO
            "error" -> LogLevel.ERROR
            "none" -> LogLevel.NONE
            "" -> LogLevel.INFO
            else -> {
                // The level is set here, before the outer assignment completes, so that the info
                // message below is emitted even if an earlier apply left the level at NONE or
                // ERROR.
                HeapLogger.logLevel = LogLevel.INFO
                HeapLogger.info("Unknown log level (heap.logging=$heapLogLvl). Defaulting to INFO.")
                LogLevel.INFO
            }
        }

        // This registers a "heap" block on the project-level android extension, on each build type
        // and on each product flavor. For every variant, the callback builds a
        // HeapVariantDslExtension from that variant's DSL information.
        val androidComponentsExtension = project.extensions.getByType(AndroidComponentsExtension::class.java)
        androidComponentsExtension.registerExtension(
            DslExtension.Builder("heap")
                .extendProjectWith(HeapConfigExtension::class.java)
                .extendBuildTypeWith(HeapConfigExtension::class.java)
                .extendProductFlavorWith(HeapConfigExtension::class.java)
                .build(),
        ) { project.objects.newInstance(HeapVariantDslExtension::class.java, it) }
        // The common extension is cast to ExtensionAware later to fetch the project-level
        // HeapConfigExtension registered above.
        val androidCommonExtension = project.extensions.getByType(CommonExtension::class.java)

        // This check runs after the DSL extension has been registered but before any variant
        // callback. An older AGP therefore aborts configuration with the required and actual
        // versions in the message.
        val usingCompatibleAgpVersion = androidComponentsExtension.pluginVersion >= MIN_SUPPORTED_AGP_VERSION
        if (!usingCompatibleAgpVersion) {
            throw HeapGradleException(
                "Heap requires $MIN_SUPPORTED_AGP_VERSION or higher. " +
                    "Project uses ${androidComponentsExtension.pluginVersion}",
            )
        }

        // This callback runs once per variant. Every service name built inside it includes the
        // project path and the variant name, so registerIfAbsent yields one service per module and
        // variant. For example, ":app" and "debug" give "heap:appdebugConfigService".
        androidComponentsExtension.onVariants { variant ->
            val configServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ConfigService",
                    ConfigService::class.java,
                ) {
                    // The config service always receives the project-level heap block. The variant
                    // extension is set only when the variant returns one; otherwise that parameter
                    // stays unset.
                    it.parameters.projectExtension.set(
                        (androidCommonExtension as ExtensionAware).extensions
                            .getByType(HeapConfigExtension::class.java),
                    )

                    val variantExt = variant.getExtension(HeapVariantDslExtension::class.java)
                    if (variantExt != null) {
                        it.parameters.variantExtensions.set(variantExt)
                    }
                }

            // The configuration name is derived from the variant name, so "debug" gives
            // "debugRuntimeClasspath". A missing configuration skips only this variant; other
            // variants still run.
            val runtimeClasspathName = "${variant.name}RuntimeClasspath"
            val runtimeClasspath =
                project.configurations.find { it.name == runtimeClasspathName }
                    ?: run {
                        HeapLogger.error(
                            "$runtimeClasspathName configuration not found. Heap is unable to resolve " +
                                "dependencies for ${variant.name}. The Heap instrumentor will not run.",
                        )
                        return@onVariants
                    }
            HeapLogger.debug("Located $runtimeClasspath for ${project.path}:${variant.name}.")

            // Look up the declared Heap SDK dependencies and the Contentsquare Unified SDK dependency.
            val autocaptureDependency = getDependency(
                runtimeClasspath,
                "io.heap.autocapture",
                "heap-autocapture-view",
            )
            val notificationAutocaptureDependency = getDependency(
                runtimeClasspath,
                "io.heap.autocapture",
                "heap-autocapture-notification",
            )
            val composeAutocaptureDependency = getDependency(
                runtimeClasspath,
                "io.heap.autocapture",
                "heap-autocapture-compose",
            )
            val unifiedSdkDependency = getDependency(runtimeClasspath, "com.contentsquare.android", "sdk")

            // Three outcomes are possible. With the Unified SDK present, all three families
            // attempt resolution, because the Heap modules may arrive through the resolved graph
            // rather than being declared directly. With none of the four dependencies declared,
            // nothing is registered for the variant. Otherwise, only the families whose module was
            // found proceed.
            if (unifiedSdkDependency != null) {
                HeapLogger.info("Contentsquare Unified SDK found. Attempting to resolve child dependencies for instrumentation.")
            } else if (autocaptureDependency == null &&
                notificationAutocaptureDependency == null &&
                composeAutocaptureDependency == null
            ) {
                HeapLogger.error(
                    "Unable to locate either the Heap autocapture SDK dependency or the Heap " +
                        "push notification capture SDK dependency for ${variant.name} variant. The " +
                        "Heap instrumentor will not run.",
                )

                return@onVariants
            }

            // Initialize things lazily that require runtime classpath resolution.
            var autocaptureInstrumentationSpecsContainer: InstrumentationSpecsContainer? = null
            // These three variables are written only inside the afterResolve callback and read
            // only by the provider lambdas of the specs services below. Each stays null until the
            // classpath has resolved, and it also stays null when its family has no strategy.
            var notificationAutocaptureInstrumentationSpecsContainer: InstrumentationSpecsContainer? =
                null
            var composeAutocaptureInstrumentationSpecsContainer: InstrumentationSpecsContainer? =
                null
            // Gradle calls this action after runtimeClasspath is resolved and passes the
            // ResolvableDependencies as it. The three blocks below each choose a PbtxtFileProvider
            // or null, and the assignments at the end load the specs from whichever providers were
            // chosen.
            runtimeClasspath.incoming.afterResolve {
                val autocaptureResolutionStrategy: PbtxtFileProvider<*>? =
                    if (unifiedSdkDependency != null || autocaptureDependency != null) {
                        HeapLogger.debug(
                            "unified SDK dependency = ${
                                unifiedSdkDependency?.let {
                                    "${it.group}:${it.name}:${it.version}"
                                }
                            }. " +
                                "view autocapture dependency = ${
                                    autocaptureDependency?.let { "${it.group}:${it.name}:${it.version}" }
                                }.",
                        )

                        // The group and name together form the key
                        // "io.heap.autocapture:heap-autocapture-view". That key is used both for
                        // the artifact lookup and for the prefix match on requested selectors.
                        val resolvedHeapDependencyGroup = "io.heap.autocapture"
                        val resolvedHeapDependencyName = "heap-autocapture-view"
                        val resolvedDep = getResolvedHeapDependency(
                            it,
                            resolvedHeapDependencyGroup,
                            resolvedHeapDependencyName,
                        )
                        val resolvedHeapDependency = "$resolvedHeapDependencyGroup:$resolvedHeapDependencyName"
                        // allDependencies of the resolution result covers the whole resolved
                        // graph, including transitive edges. A requested selector such as
                        // "io.heap.autocapture:heap-autocapture-view:1.2.3" matches by prefix, and
                        // the first matching edge is used.
                        val depResult =
                            it.resolutionResult.allDependencies.find { dep ->
                                dep.requested.displayName.startsWith(
                                    resolvedHeapDependency,
                                )
                            }

                        // A null result or an unresolved edge falls through to the info message
                        // and yields no strategy, so no view specs are loaded.
                        if (depResult is ResolvedDependencyResult) {
                            HeapLogger.debug(
                                "(view autocapture): dependency resolution result: component selector = ${depResult.requested.displayName}. " +
                                    "from = ${depResult.from.id.displayName} (type = ${depResult.from.id.javaClass}). " +
                                    "selected = ${depResult.selected.id} (type = ${depResult.selected.id.javaClass}).",
                            )
                            // Only the view family consults custom specs first. The AAR or
                            // substitution provider is used only when the custom provider exposes
                            // no pbtxt file.
                            var pbtxtFileProvider: PbtxtFileProvider<*> = CustomSpecsPbtxtFileProvider(variant)

                            if (pbtxtFileProvider.pbtxtFileProvider == null) {
                                HeapLogger.debug(
                                    "(view autocapture): pbtxt file is null. resolved Heap dependency = " +
                                        "${resolvedDep?.let { "${it.group}:${it.module}:${it.version}" }}.",
                                )

                                // resolvedDep is null when no module-component artifact with this
                                // group and module was produced, for example when the dependency
                                // resolved to a project rather than a repository module, because
                                // getResolvedHeapDependency keeps only ModuleComponentIdentifier
                                // artifacts. In that case the provider works from the resolution
                                // edge instead of the AAR.
                                pbtxtFileProvider =
                                    if (resolvedDep == null) {
                                        DependencySubstitutionPbtxtFileProvider(
                                            depResult,
                                            resolvedHeapDependency,
                                            project,
                                        )
                                    } else {
                                        // The lenient view skips artifacts that fail to resolve
                                        // instead of failing the callback. The AAR provider then
                                        // searches the artifacts that remain for the given group
                                        // and module.
                                        val artifacts =
                                            it.artifactView {
                                                it.isLenient = true
                                            }.artifacts
                                        AarPbtxtFileProvider(
                                            artifacts.artifacts,
                                            resolvedHeapDependencyGroup,
                                            resolvedHeapDependencyName,
                                        )
                                    }
                            }

                            // This is the value of the if expression and becomes
                            // autocaptureResolutionStrategy.
                            pbtxtFileProvider
                        } else {
                            HeapLogger.info(
                                "Gradle failed to resolve Heap Autocapture SDK dependency. Make sure your " +
                                    "project has been configured to use mavenCentral() as one of its " +
                                    "dependency repositories and that you have included a valid version for " +
                                    "the SDK dependency.",
                            )
                            null
                        }
                    } else {
                        null
                    }

                // The notification family follows the view family's selection, except that it has
                // no custom-specs step. The choice between the substitution provider and the AAR
                // provider depends only on whether a module artifact for
                // heap-autocapture-notification was found.
                val notificationResolutionStrategy: PbtxtFileProvider<*>? =
                    if (unifiedSdkDependency != null || notificationAutocaptureDependency != null) {
                        HeapLogger.info("notification resolution strategy resolving")
                        HeapLogger.debug(
                            "unified SDK dependency = ${
                                unifiedSdkDependency?.let {
                                    "${it.group}:${it.name}:${it.version}"
                                }
                            }. " +
                                "notification autocapture dependency = ${
                                    notificationAutocaptureDependency?.let { dep ->
                                        "${dep.group}:${dep.name}:${dep.version}"
                                    }
                                }.",
                        )

                        val resolvedHeapDependencyGroup = "io.heap.autocapture"
                        val resolvedHeapDependencyName = "heap-autocapture-notification"
                        val resolvedDep = getResolvedHeapDependency(
                            it,
                            resolvedHeapDependencyGroup,
                            resolvedHeapDependencyName,
                        )
                        val resolvedHeapDependency = "$resolvedHeapDependencyGroup:$resolvedHeapDependencyName"
                        val depResult =
                            it.resolutionResult.allDependencies.find { dep ->
                                dep.requested.displayName.startsWith(
                                    resolvedHeapDependency,
                                )
                            }

                        if (depResult is ResolvedDependencyResult) {
                            HeapLogger.debug(
                                "(notification autocapture): dependency resolution result: component selector = ${depResult.requested.displayName}. " +
                                    "from = ${depResult.from.id.displayName} (type = ${depResult.from.id.javaClass}). " +
                                    "selected = ${depResult.selected.id} (type = ${depResult.selected.id.javaClass}).",
                            )
                            HeapLogger.debug(
                                "(notification autocapture): pbtxt file is null. resolved Heap dependency = " +
                                    "${resolvedDep?.let { "${it.group}:${it.module}:${it.version}" }}.",
                            )

                            // This uses the same rule as the view family. With no matching module
                            // artifact it uses the resolution edge; otherwise it uses the AAR from
                            // a lenient artifact view.
                            if (resolvedDep == null) {
                                DependencySubstitutionPbtxtFileProvider(
                                    depResult,
                                    resolvedHeapDependency,
                                    project,
                                )
                            } else {
                                val artifacts =
                                    it.artifactView {
                                        it.isLenient = true
                                    }.artifacts
                                AarPbtxtFileProvider(
                                    artifacts.artifacts,
                                    resolvedHeapDependencyGroup,
                                    resolvedHeapDependencyName,
                                )
                            }
                        } else {
                            HeapLogger.info(
                                "Gradle failed to resolve Heap notification autocapture SDK dependency. " +
                                    "Make sure your project has been configured to use mavenCentral() as " +
                                    "one of its dependency repositories and that you have included a valid " +
                                    "version for the SDK dependency.",
                            )
                            null
                        }
                    } else {
                        null
                    }
                // The Compose family mirrors the notification family for heap-autocapture-compose.
                // The only difference is that an unresolved dependency is reported at debug rather
                // than info level.
                val composeResolutionStrategy: PbtxtFileProvider<*>? =
                    if (unifiedSdkDependency != null || composeAutocaptureDependency != null) {
                        HeapLogger.info("Compose resolution strategy resolving")
                        HeapLogger.debug(
                            "unified SDK dependency = ${
                                unifiedSdkDependency?.let {
                                    "${it.group}:${it.name}:${it.version}"
                                }
                            }. " +
                                "compose autocapture dependency = ${
                                    composeAutocaptureDependency?.let { dep ->
                                        "${dep.group}:${dep.name}:${dep.version}"
                                    }
                                }.",
                        )

                        val resolvedHeapDependencyGroup = "io.heap.autocapture"
                        val resolvedHeapDependencyName = "heap-autocapture-compose"
                        val resolvedDep = getResolvedHeapDependency(
                            it,
                            resolvedHeapDependencyGroup,
                            resolvedHeapDependencyName,
                        )
                        val resolvedHeapDependency = "$resolvedHeapDependencyGroup:$resolvedHeapDependencyName"
                        val depResult =
                            it.resolutionResult.allDependencies.find { dep ->
                                dep.requested.displayName.startsWith(
                                    resolvedHeapDependency,
                                )
                            }

                        if (depResult is ResolvedDependencyResult) {
                            HeapLogger.debug(
                                "(compose autocapture): dependency resolution result: component selector = ${depResult.requested.displayName}. " +
                                    "from = ${depResult.from.id.displayName} (type = ${depResult.from.id.javaClass}). " +
                                    "selected = ${depResult.selected.id} (type = ${depResult.selected.id.javaClass}).",
                            )
                            HeapLogger.debug(
                                "(compose autocapture): pbtxt file is null. resolved Heap dependency = " +
                                    "${resolvedDep?.let { "${it.group}:${it.module}:${it.version}" }}.",
                            )

                            if (resolvedDep == null) {
                                DependencySubstitutionPbtxtFileProvider(
                                    depResult,
                                    resolvedHeapDependency,
                                    project,
                                )
                            } else {
                                val artifacts =
                                    it.artifactView {
                                        it.isLenient = true
                                    }.artifacts
                                AarPbtxtFileProvider(
                                    artifacts.artifacts,
                                    resolvedHeapDependencyGroup,
                                    resolvedHeapDependencyName,
                                )
                            }
                        } else {
                            HeapLogger.debug(
                                "Gradle failed to resolve Heap Compose client SDK dependency. " +
                                    "Make sure your project has been configured to use mavenCentral() as " +
                                    "one of its dependency repositories and that you have included a valid " +
                                    "version for the SDK dependency.",
                            )
                            null
                        }
                    } else {
                        null
                    }

                // Specs are loaded right away, inside the resolution callback, and wrapped in a
                // container. A null strategy leaves the container null, and the matching specs
                // service then receives no value.
                autocaptureInstrumentationSpecsContainer = autocaptureResolutionStrategy?.let { strategy ->
                    InstrumentationSpecsContainer(strategy.loadInstrumentationSpecs())
                }
                notificationAutocaptureInstrumentationSpecsContainer =
                    notificationResolutionStrategy?.let { strategy ->
                        InstrumentationSpecsContainer(strategy.loadInstrumentationSpecs())
                    }
                composeAutocaptureInstrumentationSpecsContainer = composeResolutionStrategy?.let { strategy ->
                    InstrumentationSpecsContainer(strategy.loadInstrumentationSpecs())
                }
            }

            // The parameter is a provider lambda, so the captured variable is read when the
            // parameter is queried, not now. This ordering matters: the value reflects what
            // afterResolve stored only if the runtime classpath has been resolved before the
            // parameter is queried.
            val autocaptureSpecsServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ViewAutocaptureSpecsService",
                    InstrumentationSpecsService::class.java,
                ) {
                    it.parameters.instrumentationSpecsContainer.set(
                        project.provider {
                            autocaptureInstrumentationSpecsContainer?.toGradle(project)
                        },
                    )
                }

            val notificationAutocaptureSpecsServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}NotificationSpecsService",
                    InstrumentationSpecsService::class.java,
                ) {
                    it.parameters.instrumentationSpecsContainer.set(
                        project.provider {
                            notificationAutocaptureInstrumentationSpecsContainer?.toGradle(
                                project,
                            )
                        },
                    )
                }

            val composeAutocaptureSpecsServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ComposeAutocaptureSpecsService",
                    InstrumentationSpecsService::class.java,
                ) {
                    it.parameters.instrumentationSpecsContainer.set(
                        project.provider {
                            composeAutocaptureInstrumentationSpecsContainer?.toGradle(
                                project,
                            )
                        },
                    )
                }

            // Each family gets its own TransformDataService with no parameters. It is shared by
            // that family's three inspector factories through the pairs below.
            val viewAutocaptureTransformDataServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ViewAutocaptureTransformDataService",
                    TransformDataService::class.java,
                ) {}

            val notificationTransformDataServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}NotificationTransformDataService",
                    TransformDataService::class.java,
                ) {}

            val composeTransformDataServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ComposeTransformDataService",
                    TransformDataService::class.java,
                ) {}

            // Classes of signed JARs on the runtime classpath are never inspected.
            val signedJarClassExclusionServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}SignedJarClassExclusionService",
                    SignedJarClassExclusionService::class.java,
                ) {
                    // The candidate files come from a lenient view of runtimeClasspath, so
                    // artifacts that fail to resolve are left out of the candidate set instead of
                    // failing.
                    it.parameters.candidateArtifacts.from(
                        runtimeClasspath.incoming.artifactView { view -> view.isLenient = true }.files,
                    )
                }

            // Each pair links one family's specs service to that family's transform data service.
            // The order is view, notification, Compose.
            val providerPairs =
                listOf(
                    Pair(autocaptureSpecsServiceProvider, viewAutocaptureTransformDataServiceProvider),
                    Pair(notificationAutocaptureSpecsServiceProvider, notificationTransformDataServiceProvider),
                    Pair(composeAutocaptureSpecsServiceProvider, composeTransformDataServiceProvider),
                )

            // Each of the three factories is registered once per pair, giving nine transform
            // registrations in all, each scoped to project and dependency classes. All nine share
            // the same config and signed-JAR exclusion services and differ only in their specs and
            // transform data services.
            for ((specsProvider, transformDataProvider) in providerPairs) {
                variant.instrumentation.transformClassesWith(
                    InjectionClassInspectorFactory::class.java,
                    InstrumentationScope.ALL,
                ) {
                    // heapEnabled is wrapped in a provider, so the config service is obtained and
                    // read only when the instrumentation parameters are queried.
                    it.heapEnabled.set(project.provider { configServiceProvider.get().heapEnabled })
                    it.instrumentationSpecsService.set(specsProvider)
                    it.transformDataService.set(transformDataProvider)
                    it.variantName.set(variant.name)
                    it.projectPath.set(project.path)
                    it.signedJarClassExclusionService.set(signedJarClassExclusionServiceProvider)
                }

                variant.instrumentation.transformClassesWith(
                    ReplacementClassInspectorFactory::class.java,
                    InstrumentationScope.ALL,
                ) {
                    it.heapEnabled.set(project.provider { configServiceProvider.get().heapEnabled })
                    it.instrumentationSpecsService.set(specsProvider)
                    it.transformDataService.set(transformDataProvider)
                    it.variantName.set(variant.name)
                    it.projectPath.set(project.path)
                    it.signedJarClassExclusionService.set(signedJarClassExclusionServiceProvider)
                }

                variant.instrumentation.transformClassesWith(
                    LambdaClassInspectorFactory::class.java,
                    InstrumentationScope.ALL,
                ) {
                    it.heapEnabled.set(project.provider { configServiceProvider.get().heapEnabled })
                    it.instrumentationSpecsService.set(specsProvider)
                    it.transformDataService.set(transformDataProvider)
                    it.variantName.set(variant.name)
                    it.projectPath.set(project.path)
                    it.signedJarClassExclusionService.set(signedJarClassExclusionServiceProvider)
                }
            }

            // ASM recomputes stack-map frames only for classes that the inspectors changed.
            // Untouched classes keep their original frames.
            variant.instrumentation.setAsmFramesComputationMode(
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES,
            )

            // Before the package tasks run, add the class names from the variant's obfuscation
            // mapping file to the JAR that holds the Heap SDK resources. When several JARs are
            // inputs of the task, the one containing the magic entry is used.
            project.afterEvaluate {
                // The task names are built from the variant name with its first letter
                // title-cased, so "debug" gives "packageDebug" and "buildDebugPreBundle". A name
                // that already starts with an upper-case letter is kept as is. A task that does
                // not exist in this project is skipped.
                arrayOf(
                    "package${
                        variant.name.replaceFirstChar {
                            if (it.isLowerCase()) {
                                it.titlecase(Locale.ROOT)
                            } else {
                                it.toString()
                            }
                        }
                    }",
                    "build${
                        variant.name.replaceFirstChar {
                            if (it.isLowerCase()) {
                                it.titlecase(Locale.ROOT)
                            } else {
                                it.toString()
                            }
                        }
                    }PreBundle",
                ).forEach { taskPath ->
                    val task = it.tasks.findByPath(taskPath) ?: return@forEach

                    // The mapping artifact is taken as a provider at configuration time and is
                    // read only inside addClassMappingsEntry, when the task executes.
                    val variantName = variant.name
                    val variantMappingFile = variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)

                    // doFirst runs before the task's own actions, so packaging reads the resource
                    // JAR after it has been rewritten. The extension check is case-insensitive, so
                    // "LIB.JAR" counts as a JAR input.
                    task.doFirst { task ->
                        val jarInputFileCollection =
                            task.inputs
                                .files
                                .filter { it.extension.lowercase() == JAR_EXT }

                        for (f in jarInputFileCollection) {
                            HeapLogger.debug(
                                "Found the following JAR input for packaging task: " +
                                    "${f.absolutePath}.",
                            )
                        }

                        // With exactly one JAR input that file is used as is. With zero or several
                        // inputs, every candidate is opened and kept only if one of its entries is
                        // named MAGIC_ENTRY_NAME.
                        val singleJarFileCollection =
                            if (jarInputFileCollection.files.size == 1) {
                                jarInputFileCollection
                            } else {
                                HeapLogger.debug(
                                    "Multiple JAR files found for packaging task inputs. " +
                                        "Inspecting files for one that contains $MAGIC_ENTRY_NAME JAR entry.",
                                )
                                jarInputFileCollection
                                    .filter { file ->
                                        JarFile(file).use { jarFile ->
                                            jarFile.entries().asSequence().any { jarEntry ->
                                                jarEntry.name == MAGIC_ENTRY_NAME
                                            }
                                        }
                                    }
                            }
                        // singleFile throws unless exactly one file is left. The task therefore
                        // fails when no candidate JAR, or more than one, carries the magic entry.
                        val resourceJar = singleJarFileCollection.singleFile

                        // JarOutputStream doesn't support adding entries to an existing JAR. To work around
                        // this, copy the existing JAR and write out an entry for our class name mappings.
                        val tmpJar = Files.createTempFile(null, JAR_EXT).toFile()

                        // If the source JAR has a manifest, it is passed to the JarOutputStream
                        // constructor, which writes it as the first entry. Otherwise the copy
                        // starts with no manifest.
                        JarFile(resourceJar).use { fromJar ->
                            (
                                if (fromJar.manifest != null) {
                                    JarOutputStream(FileOutputStream(tmpJar), fromJar.manifest)
                                } else {
                                    JarOutputStream(FileOutputStream(tmpJar))
                                }
                            ).use { toJar ->
                                copyJarEntries(fromJar, toJar)
                                addClassMappingsEntry(variantName, variantMappingFile, toJar)
                            }
                        }
                        // The move happens after both use blocks have closed the streams, so the
                        // temporary JAR is complete when it replaces the original in place.
                        Files.move(tmpJar.toPath(), resourceJar.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }
    }

    /**
     * Returns the identifier of the first resolved module artifact whose group and module equal
     * the given pair; the version is not compared. Only ModuleComponentIdentifier artifacts are
     * considered, so project and file artifacts never match, and the result is null when nothing
     * matches. The artifact view is lenient, so artifacts that fail to resolve are left out
     * instead of raising an error.
     */
    private fun getResolvedHeapDependency(
        resolvableDependencies: ResolvableDependencies,
        resolvedDependencyGroup: String,
        resolvedDependencyName: String,
    ): ModuleComponentIdentifier? {
        HeapLogger.debug("Resolving dependency: $resolvedDependencyGroup:$resolvedDependencyName.")

        val runtimeDependencies = resolvableDependencies.dependencies

        HeapLogger.debug("resolvable dependencies = ${runtimeDependencies.map { "${it.group}:${it.name}" }}.")

        val resolvedDependencyArtifactsView =
            resolvableDependencies.artifactView {
                it.isLenient = true
            }

        val resolvedDependencyArtifacts = resolvedDependencyArtifactsView.artifacts
        HeapLogger.debug("artifacts = ${resolvedDependencyArtifacts.map { it.file.absolutePath }}.")

        HeapLogger.debug("resolved artifacts = ${resolvedDependencyArtifacts.artifacts.map { it.file.absolutePath }}.")

        // Each artifact is mapped to the component that produced it. An AAR with several artifacts
        // can therefore give the same identifier more than once, which firstOrNull tolerates.
        val componentIdentifiers =
            resolvedDependencyArtifacts.artifacts.map {
                it.id.componentIdentifier
            }
        HeapLogger.debug(
            "component identifiers = ${
                componentIdentifiers.map {
                    "${it.displayName} (type = ${it.javaClass.name}. Is module component identifier? ${it is ModuleComponentIdentifier}.)"
                }
            }.",
        )

        val resolvedDependencies = componentIdentifiers.filterIsInstance<ModuleComponentIdentifier>()
        HeapLogger.debug(
            "module dependencies = ${
                resolvedDependencies.map {
                    "${it.group}:${it.module}:${it.version}"
                }
            }.",
        )

        return resolvedDependencies.firstOrNull {
            it.group == resolvedDependencyGroup && it.module == resolvedDependencyName
        }
    }

    /**
     * This matches declared dependencies only, through allDependencies, which also includes those
     * inherited from extended configurations. The match is on exact group and name with any
     * version, and the first match is returned, or null when there is none.
     */
    private fun getDependency(config: Configuration, group: String, name: String): Dependency? =
        config.allDependencies
            .matching { it.group == group && it.name == name }
            .firstOrNull()

    /**
     * Entries are copied in source order as new JarEntry objects that carry only the name. The
     * size, timestamp and compression method are therefore left to JarOutputStream defaults rather
     * than taken from the source.
     */
    private fun copyJarEntries(fromJar: JarFile, toJarOs: JarOutputStream) {
        for (orig in fromJar.entries().asIterator()) {
            if (orig.name == HEAP_CLASS_MAPPINGS_JAR_ENTRY) {
                // Stop at an existing class mappings entry; addClassMappingsEntry writes a new one.
                return
            }
            // The manifest was already written by the JarOutputStream constructor.
            if (orig.name == JarFile.MANIFEST_NAME) continue
            JarEntry(orig.name).apply {
                toJarOs.putNextEntry(this)
                // Directory entries are written with no data, which keeps the directory structure.
                // File entries have their bytes copied through the open entry.
                if (!orig.isDirectory) {
                    fromJar.getInputStream(orig).use { input ->
                        ByteStreams.copy(input, toJarOs)
                    }
                }
                toJarOs.closeEntry()
            }
        }
    }

    /**
     * Writes the HEAP_CLASS_MAPPINGS_JAR_ENTRY entry, holding only the class-level lines of the
     * variant's mapping file. Nothing is written when the variant has no mapping artifact or the
     * file is absent on disk. The entry is finished when the caller's use block closes the stream.
     */
    private fun addClassMappingsEntry(
        variantName: String,
        variantMappingFile: Provider<RegularFile>,
        toJarOutputStream: JarOutputStream,
    ) {
        if (!variantMappingFile.isPresent) {
            // No mapping file for this variant; nothing to add.
            HeapLogger.debug("No mapping.txt file found for $variantName.")
            return
        }
        val mappingFile = variantMappingFile.get().asFile
        // The provider can name a path even when no file exists there, so the file is checked on
        // disk before an entry is opened. This avoids leaving an empty entry in the JAR.
        if (!mappingFile.exists()) {
            HeapLogger.debug("The mapping.txt file ${mappingFile.absolutePath} does not exist.")
            return
        }
        toJarOutputStream.putNextEntry(JarEntry(HEAP_CLASS_MAPPINGS_JAR_ENTRY))

        // In the ProGuard/R8 mapping format only class lines end with a colon, so the filter keeps
        // "com.example.Foo -> a.a:" and drops indented member lines such as "    int count -> b".
        // Lines are read lazily, one at a time.
        Files
            .newBufferedReader(mappingFile.toPath(), StandardCharsets.UTF_8)
            .useLines { lines ->
                lines
                    .filter { it.endsWith(":") }
                    .forEach {
                        // toByteArray() encodes as UTF-8, which matches the reader. Each kept line
                        // is followed by "\n", so the entry holds one class mapping per line.
                        toJarOutputStream.write(it.toByteArray())
                        toJarOutputStream.write("\n".toByteArray())
                    }
            }
    }
}
