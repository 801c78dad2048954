/*
 * Lambda that calls PermissionSetup.needsOverlayPermission() again each time it is invoked.
 */
package com.zensavia.core

val overlayPermissionCheck = { PermissionSetup.needsOverlayPermission() }
