/*
 * True while "VerifyDreamSetupComplete" reads back as the same value as its supplied default.
 */
package com.zensavia.core

val verifySetupLookup = { PermissionSetup.app.getValue("VerifyDreamSetupComplete","") == "" }
