/*
 * Lambda that calls PermissionSetup.needsInstallPermission() again each time it is invoked.
 */
package com.zensavia.core

val installPermissionCheck = { PermissionSetup.needsInstallPermission() }
