// Stand-in for Play services' client base class, which buildClient returns.
package com.google.android.gms.common.internal

open class a
