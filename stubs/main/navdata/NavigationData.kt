/*
 * Stand-in: route navigation (targets and turn instructions from a routing engine) is not in this
 * code base; see stubs/main/navigation/Navigation.kt.
 */
package navdata

class NavigationTarget

class NavigationUpdateInfo
