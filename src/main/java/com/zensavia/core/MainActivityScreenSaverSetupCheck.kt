/*
 * Lambda that calls PermissionSetup.needsScreenSaverSetup() again each time it is invoked.
 */
package com.zensavia.core

val screenSaverSetupCheck = { PermissionSetup.needsScreenSaverSetup() }
