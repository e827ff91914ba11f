// Stand-in for the ad@m SDK's error type, handed to OnAdFailedListener.
package net.daum.adam.publisher.impl;

public class AdError {
}
