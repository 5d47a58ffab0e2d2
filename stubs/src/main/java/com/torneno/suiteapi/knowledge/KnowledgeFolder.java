// Stand-in for a knowledge-center folder of the platform's document store.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Folder;

public class KnowledgeFolder extends Folder {
}
