// Stand-in for the Android SDK's framework AIDL declaration of Bitmap, which Debian's aidl lacks.
package android.graphics;
parcelable Bitmap;
