// Stands in for a media player library's utility class (obfuscated name jl): the SDK level.
package unnamed;

import android.os.Build;

public final class jl {
  public static final int a = Build.VERSION.SDK_INT;
}
