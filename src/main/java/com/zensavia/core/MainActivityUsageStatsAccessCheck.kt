/*
 * Negates hasUsageStatsPermission, so true means usage stats access is not yet held.
 */
package com.zensavia.core

val usageStatsAccessCheck = { !PermissionSetup.hasUsageStatsPermission() }
