/*
 * Supertype shared by the Caller* criteria that Filter.criterion can hold.
 */
package io.heap.gradle.util.specs.cache

interface FilterCriterion
