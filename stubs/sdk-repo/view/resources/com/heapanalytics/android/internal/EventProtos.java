// Java resource of the stand-in view autocapture SDK: the packaging step finds the SDK's resource
// JAR by this entry.
package com.heapanalytics.android.internal;
