package io.heap.gradle.config

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.dsl.BuildType
import com.android.build.api.dsl.ProductFlavor
import com.android.build.api.variant.Variant
import io.heap.gradle.util.HeapGradleException
import org.gradle.api.plugins.ExtensionAware

/**
 * Simple class that takes care of looking up the appropriate [Config] for a
 * given [Variant].
 */
class ConfigMerger(private val defaultConfig: Config) {

  /**
   * Keyed by name, so registering the same name again replaces the earlier Config.
   */
  private val buildTypeConfigs = mutableMapOf<String, Config>()
  private val productFlavorConfigs = mutableMapOf<String, Config>()

  private fun addBuildType(buildType: BuildType) {
    buildTypeConfigs[buildType.name] = Config.from(buildType)
  }

  private fun addProductFlavor(productFlavor: ProductFlavor) {
    productFlavorConfigs[productFlavor.name] = Config.from(productFlavor)
  }

  /**
   * Precedence rises from defaultConfig, to the build type, to each flavor in the variant's order.
   * A later flavor overrides both an earlier one and the build type.
   */
  fun getMergedConfig(variant: Variant): Config {
    var merged = defaultConfig
    buildTypeConfigs[variant.buildType]?.let {merged = merged.merge(it)}
    for (productFlavorName in variant.productFlavors) {
      // Each entry pairs a dimension with a flavor name, and only the name is used as the key.
      // Names with no entry are skipped.
      productFlavorConfigs[productFlavorName.second]?.let {merged = merged.merge(it)}
    }
    return merged
  }

  companion object {
    /**
     * Creates and returns a new ConfigMerger from the given ApplicationExtension.
     */
    fun from(appExtension: ApplicationExtension): ConfigMerger {
      // If defaultConfig is not extension aware, this plugin thinks it is an invalid config.
      val defaultConfig = appExtension.defaultConfig
      // Config.from needs ext properties, so a defaultConfig without them cannot be read.
      if (defaultConfig !is ExtensionAware) {
        throw HeapGradleException("Failed to get default config from application extension.")
      }
      return ConfigMerger(Config.from(defaultConfig)).apply {
        // all() also runs for build types and flavors added after this call, so later declarations
        // are still registered.
        appExtension.buildTypes.all { addBuildType(it) }
        appExtension.productFlavors.all { addProductFlavor(it) }
      }
    }
  }
}
