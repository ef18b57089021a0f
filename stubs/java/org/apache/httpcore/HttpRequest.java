// Stand-in for AndServer 1.x's repackaged Apache HttpCore (org.apache.httpcore): a request
// (its handlers here read nothing from it).
package org.apache.httpcore;

public interface HttpRequest {
}
