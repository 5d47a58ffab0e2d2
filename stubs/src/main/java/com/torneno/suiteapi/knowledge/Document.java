// Stand-in for a document of the platform's document store, with its bytes.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Document extends Content {
    private byte[] bytes = new byte[0];

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }

    public Integer getSize() {
        return bytes.length;
    }
}
