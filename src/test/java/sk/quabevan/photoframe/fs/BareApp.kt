package sk.quabevan.photoframe.fs

/** App without its start-up and shut-down, for tests that need App.get() while App can't start under Robolectric. */
class BareApp : sk.quabevan.photoframe.App() {
    override fun onCreate() {}
    override fun onTerminate() {}
}
