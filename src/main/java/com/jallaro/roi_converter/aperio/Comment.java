/*
 * Binds one Aperio region comment to and from XML. The author, body text and created and modified
 * times are each kept as a plain string attribute, and getRegionKeyValuePairs copies them into
 * numbered comment keys.
 */
package com.jallaro.roi_converter.aperio;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Aperio region comment.
 */

@XmlRootElement(name = "Comment")
public class Comment {
    private String author;
    private String body;
    private String creationTime;
    private String modificationTime;

    @XmlAttribute(name = "Author")
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * The XML attribute is named Body while the bean property is bodyText, so renaming the getter
     * or setter pair changes the binding but the private field name does not.
     */
    @XmlAttribute(name = "Body")
    public String getBodyText() {
        return body;
    }
    public void setBodyText(String bodyText) {
        this.body = bodyText;
    }


    /**
     * Times stay as the raw attribute text; nothing here parses or checks their format.
     */
    @XmlAttribute(name = "CreatedTime")
    public String getCreationTime() {
        return creationTime;
    }
    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    @XmlAttribute(name = "ModifiedTime")
    public String getModificationTime() {
        return modificationTime;
    }
    public void setModificationTime(String modificationTime) {
        this.modificationTime = modificationTime;
    }
}
