/* Stand-in for the ad SDK's AdRequest: the ad stand-in's AdView takes it and fetches nothing. */
package com.google.ads;

public class AdRequest {
}
