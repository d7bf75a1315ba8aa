// Stand-in for com.nortedex.dojamodoki.graphics.NativeCalclator, the matrix calculator of the native
// graphics library: the native library is not available here. It calculates in Java, as MatrixMath
// does.
package com.nortedex.dojamodoki.graphics;

import unnamed.MatrixMath;

public class NativeCalclator extends MatrixMath {
}
