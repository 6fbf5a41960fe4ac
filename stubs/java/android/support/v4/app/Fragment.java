// Stand-in for the old support library's Fragment (com.android.support), which the app does not use.
// ARouter's route compiler (arouter-compiler 1.5.2) looks this type up by name when it reads @Route
// classes; on Android the support-to-androidx rewrite renames it, here this empty class lets it be found.
package android.support.v4.app;

public class Fragment {
}
