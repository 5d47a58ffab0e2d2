// Stand-in for the platform's reaction: a function with side effects that the platform calls by its key.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

public interface ReactionFunction {
    String getKey();

    Value activate(Value[] inputs);
}
