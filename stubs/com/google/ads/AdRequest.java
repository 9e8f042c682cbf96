// Stand-in for the legacy AdMob SDK's AdRequest: no ad service is rebuilt here.
package com.google.ads;

public class AdRequest {
}
