/*
 * Lambda that calls PermissionSetup.needsAllFilesAccess() again each time it is invoked.
 */
package com.zensavia.core

val storageAccessCheck = { PermissionSetup.needsAllFilesAccess() }
