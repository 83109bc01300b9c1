/*
 * Reads per-container settings from Gradle extra properties on Android defaultConfig, build types
 * and product flavors, and combines them into one effective set. The companion's from() reads each
 * key through getExtensionProperty, which type-checks the value, then builds a Config and rejects
 * autoInit without envId. Instances are immutable: merge() returns a new Config in which the
 * argument's non-null fields override the receiver's. ConfigMerger applies it as defaultConfig,
 * then build type, then each flavor in order.
 */
package io.heap.gradle.config

import com.android.build.api.dsl.BaseFlavor
import com.android.build.api.dsl.DefaultConfig
import com.android.build.api.dsl.VariantDimension
import com.google.common.base.MoreObjects
import io.heap.gradle.util.HeapGradleException
import org.gradle.api.Named
import org.gradle.api.plugins.ExtensionAware

/**
 * Each constructor argument is null when the container did not set that key, which lets merge()
 * tell an unset value from an explicit false.
 */
class Config private constructor(
        private val _enabled: Boolean?,
        private val _autoInit: Boolean?,
        private val _envId: String?,
        private val _disableTextCapture: Boolean?,
        private val _captureAndroidId: Boolean?,
        private val _captureAdvertiserId: Boolean?,
        private val _baseUri: String?,
        private val _logLevel: String?,
        private val _uploadInterval: Double?,
        private val _usePluginInstrumentation: Boolean?
) {

  /**
   * Five getters fall back to a DEFAULT_ constant when unset; envId, captureAndroidId, baseUri,
   * logLevel and uploadInterval return null instead.
   */
  val enabled: Boolean
    get() = _enabled ?: DEFAULT_ENABLED

  val autoInit: Boolean
    get() = _autoInit ?: DEFAULT_AUTO_INIT

  val envId: String?
    get() = _envId

  val disableTextCapture: Boolean
    get() = _disableTextCapture ?: DEFAULT_DISABLE_TEXT_CAPTURE

  val captureAndroidId: Boolean?
    get() = _captureAndroidId

  val captureAdvertiserId: Boolean
    get() = _captureAdvertiserId ?: DEFAULT_CAPTURE_ADVERTISER_ID

  val baseUri: String?
    get() = _baseUri

  val logLevel: String?
    get() = _logLevel

  val uploadInterval: Double?
    get() = _uploadInterval

  val usePluginInstrumentation: Boolean
    get() = _usePluginInstrumentation ?: DEFAULT_USE_PLUGIN_INSTRUMENTATION

  /**
   * Field by field, a non-null value in other wins and a null keeps this one's value. For example,
   * this with enabled false merged with an other whose enabled is null keeps false, while other's
   * true would replace it. A null other returns this unchanged.
   */
  internal fun merge(other: Config?): Config =
      if (other == null) {
        this
      } else {
        Config(
            _enabled = other._enabled ?: _enabled,
            _autoInit = other._autoInit ?: _autoInit,
            _envId = other._envId ?: _envId,
            _disableTextCapture = other._disableTextCapture ?: _disableTextCapture,
            _captureAndroidId = other._captureAndroidId ?: _captureAndroidId,
            _captureAdvertiserId = other._captureAdvertiserId ?: _captureAdvertiserId,
            _baseUri = other._baseUri ?: _baseUri,
            _logLevel = other._logLevel ?: _logLevel,
            _uploadInterval = other._uploadInterval ?: _uploadInterval,
            _usePluginInstrumentation = other._usePluginInstrumentation ?: _usePluginInstrumentation)
      }

  /**
   * Prints the raw fields with null for unset keys, unlike toStringWithDefaults, which prints the
   * getters' resolved values.
   */
  override fun toString(): String
  {
    return MoreObjects.toStringHelper(this).apply {
      add("enabled", _enabled)
      add("autoInit", _autoInit)
      add("envId", _envId)
      add("disableTextCapture", _disableTextCapture)
      add("enableAndroidIdCapture", _captureAndroidId)
      add("enableAdvertiserIdCapture", _captureAdvertiserId)
      add("baseUri", _baseUri)
      add("logLevel", _logLevel)
      add("uploadInterval", _uploadInterval)
      add("usePluginInstrumentation", _usePluginInstrumentation)
    }.toString()}

  fun toStringWithDefaults(): String
  {
    return MoreObjects.toStringHelper(this).apply {
      add("enabled", enabled)
      add("autoInit", autoInit)
      add("envId", envId)
      add("disableTextCapture", disableTextCapture)
      add("enableAndroidIdCapture", captureAndroidId)
      add("enableAdvertiserIdCapture", captureAdvertiserId)
      add("baseUri", baseUri)
      add("logLevel", logLevel)
      add("uploadInterval", uploadInterval)
      add("usePluginInstrumentation", usePluginInstrumentation)
    }.toString()}

  companion object {

    /**
     * Names of the extra properties read from each container, addressed in error messages as
     * <container>.ext.<key>.
     */
    private const val HEAP_ENABLED_KEY = "heapEnabled"
    private const val HEAP_AUTO_INIT_KEY = "heapAutoInit"
    private const val HEAP_ENV_ID_KEY = "heapEnvId"
    private const val HEAP_DISABLE_TEXT_CAPTURE_KEY = "heapDisableTextCapture"
    private const val HEAP_CAPTURE_ANDROID_ID_KEY = "heapCaptureAndroidId"
    private const val HEAP_CAPTURE_ADVERTISER_ID_KEY = "heapCaptureAdvertiserId"
    private const val HEAP_BASE_URI_KEY = "_heapBaseUri"
    private const val HEAP_LOG_LEVEL_KEY = "_heapLogLevel"
    private const val HEAP_UPLOAD_INTERVAL_KEY = "_heapUploadInterval"
    private const val HEAP_USE_PLUGIN_INSTRUMENTATION_KEY = "_heapUsePluginInstrumentation"

    private const val DEFAULT_ENABLED = true
    private const val DEFAULT_AUTO_INIT = false
    private const val DEFAULT_DISABLE_TEXT_CAPTURE = false
    private const val DEFAULT_CAPTURE_ADVERTISER_ID = false
    private const val DEFAULT_USE_PLUGIN_INSTRUMENTATION = false

    /**
     * The container must also be ExtensionAware because its extra properties hold the values; an
     * absent key yields null for that field.
     */
    internal fun <T> from(container: T): Config
        where T : VariantDimension, T: ExtensionAware {

      val enabled: Boolean? = getExtensionProperty(container, HEAP_ENABLED_KEY)
      val autoInit: Boolean? = getExtensionProperty(container, HEAP_AUTO_INIT_KEY)
      val disableTextCapture: Boolean? = getExtensionProperty(container, HEAP_DISABLE_TEXT_CAPTURE_KEY)
      val captureAndroidId: Boolean? = getExtensionProperty(container, HEAP_CAPTURE_ANDROID_ID_KEY)
      val captureAdvertiserId: Boolean? = getExtensionProperty(container, HEAP_CAPTURE_ADVERTISER_ID_KEY)
      val envId: String? = getExtensionProperty(container, HEAP_ENV_ID_KEY)
      val baseUri: String? = getExtensionProperty(container, HEAP_BASE_URI_KEY)
      val logLevel: String? = getExtensionProperty(container, HEAP_LOG_LEVEL_KEY)
      val uploadInterval: Double? = getExtensionProperty(container, HEAP_UPLOAD_INTERVAL_KEY)
      val usePluginInstrumentation: Boolean? = getExtensionProperty(container, HEAP_USE_PLUGIN_INSTRUMENTATION_KEY)

      val config = Config(enabled,
          autoInit,
          envId,
          disableTextCapture,
          captureAndroidId,
          captureAdvertiserId,
          baseUri,
          logLevel,
          uploadInterval,
          usePluginInstrumentation)

      // The check sees only this container's own values, so a container that sets heapAutoInit to
      // true must also set heapEnvId itself, even if another layer supplies it.
      if (config.autoInit && config.envId == null) {
        throw HeapGradleException("In ${getName(container)}: $HEAP_AUTO_INIT_KEY requires " +
            "$HEAP_ENV_ID_KEY to be set.")
      }
      return config
    }

    // Returns the "name" of the given VariantDimension. This isn't defined on VariantDimension,
    // (see ProductFlavor and BuildType), so we have to explicitly handle each possible subclass.
    private fun getName(container: VariantDimension): String {
      val defaultConfigName = "defaultConfig"
      // Named is tested first, so the BaseFlavor branch is used only for containers that are not
      // Named; any other type is reported as Unknown.
      val name = when {
        container is Named -> container.name
        container is BaseFlavor -> container.getName()
        else -> "Unknown"
      }
      // A DefaultConfig named main is shown in messages as defaultConfig.
      return if (container is DefaultConfig && name == "main") {
        defaultConfigName
      } else {
        name
      }
    }

    private inline fun <T, reified V> getExtensionProperty(
        container: T, key: String): V?
        where T : VariantDimension, T : ExtensionAware {
      val extraProperties = container.extensions.extraProperties
      // An absent key returns null without reading, so unset keys leave the field null for
      // merging.
      if (!extraProperties.has(key)) {
        return null
      }
      val value = extraProperties[key]
      return try {
        // The reified cast checks the runtime class, so heapEnabled set to the string "true" fails
        // because it is not a Boolean; the ClassCastException is rethrown naming the container and
        // key.
        value as V
      } catch (t: ClassCastException) {
        throw HeapGradleException("In ${getName(container)}: Expected " +
            "${getName(container)}.ext.$key to be a ${V::class.java.simpleName}.")
      }
    }
  }
}
