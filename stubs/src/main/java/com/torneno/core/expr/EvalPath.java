// Stand-in for the platform's evaluation path of an expression call.
package com.torneno.core.expr;

public class EvalPath {
}
