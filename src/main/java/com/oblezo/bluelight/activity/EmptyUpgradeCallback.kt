/*
 * Upgrade dialog callback that ignores the user's choice.
 */
package com.oblezo.bluelight.activity

val EmptyUpgradeCallback: (Boolean) -> Unit = {
}
