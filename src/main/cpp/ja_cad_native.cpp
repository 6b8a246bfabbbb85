// The native CAD engine (JNI) on Open CASCADE.
