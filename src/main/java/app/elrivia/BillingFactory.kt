package app.elrivia

// Builds the in-app-purchase client; this build has none, so it always returns null.
fun createBilling(act: MainActivity): StoreBilling? = null
