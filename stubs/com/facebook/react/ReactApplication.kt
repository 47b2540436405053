// Stand-in for React Native's com.facebook.react.ReactApplication: an application that owns a React host.
package com.facebook.react

public interface ReactApplication {
    public val reactHost: ReactHost
}
