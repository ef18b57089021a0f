// Stand-in for AndServer 1.x's repackaged Apache HttpCore (org.apache.httpcore): the context of
// one exchange (its handlers here read nothing from it).
package org.apache.httpcore.protocol;

public interface HttpContext {
}
