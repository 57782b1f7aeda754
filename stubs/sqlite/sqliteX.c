/*
 * Stand-in for the native library "sqliteX" of the org.sqlite.database SQLite bindings.
 * The app still calls System.loadLibrary("sqliteX"); the SQLite work itself is done by the
 * Java stand-in under stubs/sqlite/java, which hands it to org.xerial:sqlite-jdbc.
 * build/resources.sh compiles this empty file into target/native/libsqliteX.so.
 */
