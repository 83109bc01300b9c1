/*
 * Shared string constants: Maven group and artifact names for the view, notification, Compose and
 * unified client libraries, plus the pbtxt file extension. Several of these share one group, so
 * only a group plus name pair tells them apart.
 */
package io.heap.gradle

object Constants {
  const val VIEW_AUTOCAPTURE_CLIENT_DEPGROUP = "io.heap.autocapture"
  const val VIEW_AUTOCAPTURE_CLIENT_DEPNAME = "heap-autocapture-view"
  const val NOTIFICATION_CLIENT_DEPGROUP = "io.heap.autocapture"
  const val NOTIFICATION_CLIENT_DEPNAME = "heap-autocapture-notification"
  const val COMPOSE_CLIENT_DEPGROUP = "io.heap.autocapture"
  const val COMPOSE_CLIENT_DEPNAME = "heap-autocapture-compose"
  const val UNIFIED_CLIENT_DEPGROUP = "com.contentsquare.android"
  const val CSQ_CLIENT_DEPGROUP = "com.contentsquare.android"
  const val CSQ_COMPOSE_CLIENT_DEPNAME = "compose"
  const val UNIFIED_CLIENT_DEPNAME = "sdk"
  const val PBTXT_EXT = "pbtxt"
}
