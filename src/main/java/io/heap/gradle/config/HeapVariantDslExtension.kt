package io.heap.gradle.config

import com.android.build.api.variant.VariantExtension
import com.android.build.api.variant.VariantExtensionConfig

import java.io.Serializable

import javax.inject.Inject

import org.gradle.api.provider.ListProperty

/**
 * Explicitly calculates variant specific configuration about the Heap plugin, using values
 * from the product flavor and build type configurations. It allows the user to
 * enable/disable the heap plugin, for each variant.
 *
 * The product flavor values come first, in reverse order, followed by the build type value;
 * unset values are dropped.
 */
abstract class HeapVariantDslExtension @Inject constructor(
  variantExtensionConfig: VariantExtensionConfig<*>,
) : VariantExtension, Serializable {
  /**
   * Empty when neither a flavor nor the build type sets enabled.
   */
  abstract val enabledList: ListProperty<Boolean>

  init {
    val buildTypeExtension =
      variantExtensionConfig.buildTypeExtension(HeapConfigExtension::class.java)
    val productFlavorsExtensions =
      variantExtensionConfig.productFlavorsExtensions(HeapConfigExtension::class.java)
    // Flavors are reversed, then the build type is appended, and nulls are dropped. Example:
    // flavors [true, null] and build type false give [null, true, false], which becomes [true,
    // false].
    enabledList.addAll(
      (productFlavorsExtensions.map { it.enabled }.reversed() + buildTypeExtension.enabled)
        .filterNotNull(),
    )
  }
}
