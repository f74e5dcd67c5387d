/*
 * Turns an XML reply read from a stream into a flat map from tag name to text. Every element named
 * result, at any depth, is visited in document order. Inside each one a fixed series of tag names
 * is looked up, and for each tag found, the value of its first child node is put under that same
 * name. Keys build up across result elements, a later result overwrites a key that an earlier one
 * set, and names never found are simply absent. The stream is closed before returning, and any
 * exception during setup or parsing yields null instead of a map.
 */
package com.talrivan.controller;

import com.talrivan.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps no state between calls. Its only field is the constant log tag, and each parseXML call
 * creates its own factory, parser, document and map, so one instance can serve any number of
 * streams and the results of two calls are never mixed.
 */
public class XMLParsingDOM {
    /**
     * Passed as the log tag and also repeated inside each message, so a line reads as the class
     * name followed by " | ip=..." or similar.
     */
    private final static String TAG = "XMLParsingDOM";

    /**
     * Nothing to initialise; all the work happens inside parseXML.
     */
    public XMLParsingDOM() {
    }
    /**
     * Takes ownership of is and closes it on every path. Returns null if anything throws.
     * Otherwise it returns a map, possibly empty, keyed by the literal tag names used in the
     * blocks below; its values are raw node values and may themselves be null. A reply with no
     * result element, or with result elements holding none of the listed tags, gives an empty map
     * rather than null, so callers must handle both cases. Because get returns null both for an
     * absent key and for a stored null, only containsKey tells them apart.
     */
    public WeakHashMap<String, String> parseXML(InputStream is) {
        // WeakHashMap drops an entry once its key is no longer strongly reachable. Every key put
        // here is a string literal, which the JVM interns and the loaded class keeps referenced,
        // so entries are not expected to disappear from under the caller. Values are held
        // strongly, and null values are accepted, which the first-child reads below depend on.
        // Iteration order is unspecified and does not follow the order of the puts.
        WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();

        try{
            // Apart from the two features below, the factory keeps its default settings: it is not
            // namespace aware and does not validate. Any structure is accepted, and tags are
            // matched on their full written name. A prefixed tag such as <x:ip> therefore does not
            // match "ip", while <ip xmlns="..."> still does, because a default namespace leaves
            // the written name unchanged.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities; parsers without these features are left as they are
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Both features are set inside one try, so if the parser rejects the first, the
                // second is never attempted either.
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored) {
            }
            // Created only after the features are set, because a builder takes its configuration
            // from the factory at the moment it is made.
            DocumentBuilder db = dbf.newDocumentBuilder();
            // An InputSource holding only a byte stream leaves character decoding to the parser.
            // The parser follows the XML declaration or byte-order mark and otherwise falls back
            // to UTF-8. Read failures and malformed XML both throw here and land in the catch
            // below, so a partial document is never walked.
            Document doc = db.parse(new InputSource(is));
            // Merges adjacent text nodes and removes empty ones across the whole tree, so text the
            // parser delivered in several pieces becomes a single first child. This must run
            // before the lookups; otherwise reading only item(0) could return just the first
            // fragment of a value. Predefined and character references are already replaced by
            // this point, so a&amp;b ends up as the single text "a&b".
            doc.getDocumentElement().normalize();

            // Searches the whole document, root included, in document order, so the root may
            // itself be the result element. A result nested inside another result is visited
            // twice: once through the outer result, whose descendant lookups reach into it, and
            // once on its own. Tags placed outside every result element are never read.
            NodeList nl = doc.getElementsByTagName("result");

            if (nl!=null) {
                // With no result element the list is empty, the body never runs and an empty map
                // is returned. The document is not changed while the loop runs, so the list's
                // length stays fixed.
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    // getElementsByTagName yields only element nodes, so this cast cannot fail.
                    Element e = (Element) n;

                    // Looks among all descendants of this result, not just its direct children, so
                    // an ip wrapped inside some other tag still counts. Only the first match in
                    // document order is read.
                    NodeList ipNL = e.getElementsByTagName("ip");
                    if (ipNL != null) {
                        // item(0) returns null on an empty list; the check below is what skips a
                        // missing tag without throwing.
                        Element ipNE = (Element)ipNL.item(0);
                        if (ipNE != null) {
                            // The same variable is reused for the children of the matched element,
                            // so from here on it no longer holds the tag matches.
                            ipNL = ipNE.getChildNodes();
                            // Whitespace between tags is kept as text. If <ip> is followed by a
                            // newline, indentation and then <v>1</v>, the first child is that
                            // newline-and-indent text, and the whitespace is stored instead of
                            // "1". Attributes are not children, so <ip value="1"/> stores nothing.
                            if (ipNL!=null && ipNL.getLength() > 0) {
                                // Only the first child is read, and its value is stored untrimmed:
                                // <port> 80 </port> stores " 80 " with both spaces. If the first
                                // child is an element, its node value is null, so null is stored
                                // under the key. If the first child is a comment, the comment's
                                // text is stored. An empty tag such as <ip/> has no children, so
                                // nothing is put, as when the tag is absent. Every block below has
                                // the same behaviour.
                                parameters.put("ip",ipNL.item(0).getNodeValue());
                                // Reads the node value a second time for the message; string
                                // concatenation prints a null value as the word null, so the key
                                // still shows in the log.
                                Log.d(TAG, TAG + " | ip=" + ipNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // The tag and the key are both "port"; the variable name plays no part. With
                    // two result elements holding <port>80</port> and <port>443</port>, the map
                    // ends with "443", because the later put replaces the earlier value.
                    NodeList sslportNL = e.getElementsByTagName("port");
                    if (sslportNL != null) {
                        Element sslportNE = (Element)sslportNL.item(0);
                        if (sslportNE != null) {
                            sslportNL = sslportNE.getChildNodes();
                            if (sslportNL!=null && sslportNL.getLength() > 0) {
                                parameters.put("port",sslportNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | port=" + sslportNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Each block runs whether or not earlier blocks found anything, so any subset
                    // of the keys can end up in the map. A reply carrying only username yields a
                    // map with that one key.
                    NodeList usernameNL = e.getElementsByTagName("username");
                    if (usernameNL != null) {
                        Element usernameNE = (Element)usernameNL.item(0);
                        if (usernameNE != null) {
                            usernameNL = usernameNE.getChildNodes();
                            if (usernameNL!=null && usernameNL.getLength() > 0) {
                                parameters.put("username",usernameNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | username=" + usernameNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Tag and key are both "authentication". The map receives the first child's
                    // value exactly as for every other key. This block differs only in that its
                    // message does not read the node value, so getNodeValue is called once here
                    // instead of twice.
                    NodeList passwordNL = e.getElementsByTagName("authentication");
                    if (passwordNL != null) {
                        Element passwordNE = (Element)passwordNL.item(0);
                        if (passwordNE != null) {
                            passwordNL = passwordNE.getChildNodes();
                            if (passwordNL!=null && passwordNL.getLength() > 0) {
                                parameters.put("authentication",passwordNL.item(0).getNodeValue());
                                // the credential itself is kept out of the log
                                Log.d(TAG, TAG + " | authentication=***");
                            }
                        }
                    }

                    // Within one result, only the first match in document order counts:
                    // <connect>1</connect><connect>0</connect> stores "1", and the second tag is
                    // ignored rather than overwriting it.
                    NodeList connectNL = e.getElementsByTagName("connect");
                    if (connectNL != null) {
                        Element connectNE = (Element)connectNL.item(0);
                        if (connectNE != null) {
                            connectNL = connectNE.getChildNodes();
                            if (connectNL!=null && connectNL.getLength() > 0) {
                                parameters.put("connect",connectNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | connect=" + connectNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Names match only as whole tag names, so "push" does not match <pushtimeout>,
                    // which has its own lookup further down. The map is never cleared between
                    // results, so a push value set by one result stays when a later result lacks
                    // the tag.
                    NodeList pushNL = e.getElementsByTagName("push");
                    if (pushNL != null) {
                        Element pushNE = (Element)pushNL.item(0);
                        if (pushNE != null) {
                            pushNL = pushNE.getChildNodes();
                            if (pushNL!=null && pushNL.getLength() > 0) {
                                parameters.put("push",pushNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | push=" + pushNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Matching is case sensitive: a reply that writes <userID> or <UserId> leaves
                    // the "userid" key absent.
                    NodeList useridNL = e.getElementsByTagName("userid");
                    if (useridNL != null) {
                        Element useridNE = (Element)useridNL.item(0);
                        if (useridNE != null) {
                            useridNL = useridNE.getChildNodes();
                            if (useridNL!=null && useridNL.getLength() > 0) {
                                parameters.put("userid",useridNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | userid=" + useridNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // A value written entirely as a CDATA section is stored whole, because a CDATA
                    // node's value is its content: <userface><![CDATA[a<b]]></userface> stores
                    // "a<b".
                    NodeList userfaceNL = e.getElementsByTagName("userface");
                    if (userfaceNL != null) {
                        Element userfaceNE = (Element)userfaceNL.item(0);
                        if (userfaceNE != null) {
                            userfaceNL = userfaceNE.getChildNodes();
                            if (userfaceNL!=null && userfaceNL.getLength() > 0) {
                                parameters.put("userface",userfaceNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | userface=" + userfaceNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Values stay Strings: <userpower>5</userpower> stores "5". Any number parsing
                    // or range check is left to the code that reads the map.
                    NodeList userpowerNL = e.getElementsByTagName("userpower");
                    if (userpowerNL != null) {
                        Element userpowerNE = (Element)userpowerNL.item(0);
                        if (userpowerNE != null) {
                            userpowerNL = userpowerNE.getChildNodes();
                            if (userpowerNL!=null && userpowerNL.getLength() > 0) {
                                parameters.put("userpower",userpowerNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | userpower=" + userpowerNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // If the first child is a processing instruction, its data becomes the value:
                    // <usergender><?pi x?>y</usergender> stores "x", not "y".
                    NodeList usergenderNL = e.getElementsByTagName("usergender");
                    if (usergenderNL != null) {
                        Element usergenderNE = (Element)usergenderNL.item(0);
                        if (usergenderNE != null) {
                            usergenderNL = usergenderNE.getChildNodes();
                            if (usergenderNL!=null && usergenderNL.getLength() > 0) {
                                parameters.put("usergender",usergenderNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | usergender=" + usergenderNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Only the content is read, not attributes: <syscode id="a">X</syscode> stores
                    // "X". This key and getUserSysCode, looked up near the end, are separate, so
                    // both can be present with different values.
                    NodeList syscodeNL = e.getElementsByTagName("syscode");
                    if (syscodeNL != null) {
                        Element syscodeNE = (Element)syscodeNL.item(0);
                        if (syscodeNE != null) {
                            syscodeNL = syscodeNE.getChildNodes();
                            if (syscodeNL!=null && syscodeNL.getLength() > 0) {
                                parameters.put("syscode",syscodeNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | syscode=" + syscodeNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // <sockettimeout>30000</sockettimeout> stores the String "30000". Nothing here
                    // checks that the text is numeric, so a value such as "abc" is passed on
                    // unchanged.
                    NodeList sockettimeoutNL = e.getElementsByTagName("sockettimeout");
                    if (sockettimeoutNL != null) {
                        Element sockettimeoutNE = (Element)sockettimeoutNL.item(0);
                        if (sockettimeoutNE != null) {
                            sockettimeoutNL = sockettimeoutNE.getChildNodes();
                            if (sockettimeoutNL!=null && sockettimeoutNL.getLength() > 0) {
                                parameters.put("sockettimeout",sockettimeoutNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | sockettimeout=" + sockettimeoutNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // The order of the blocks has no effect on the map's contents, because each
                    // block writes a different key.
                    NodeList pushtimeoutNL = e.getElementsByTagName("pushtimeout");
                    if (pushtimeoutNL != null) {
                        Element pushtimeoutNE = (Element)pushtimeoutNL.item(0);
                        if (pushtimeoutNE != null) {
                            pushtimeoutNL = pushtimeoutNE.getChildNodes();
                            if (pushtimeoutNL!=null && pushtimeoutNL.getLength() > 0) {
                                parameters.put("pushtimeout",pushtimeoutNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | pushtimeout=" + pushtimeoutNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // An entity declared in the document's own DTD is expanded, since the factory
                    // expands entity references by default. With <!ENTITY n "7"> declared and
                    // <newmsg>&n;</newmsg>, the stored value is "7".
                    NodeList newmsgNL = e.getElementsByTagName("newmsg");
                    if (newmsgNL != null) {
                        Element newmsgNE = (Element)newmsgNL.item(0);
                        if (newmsgNE != null) {
                            newmsgNL = newmsgNE.getChildNodes();
                            if (newmsgNL!=null && newmsgNL.getLength() > 0) {
                                parameters.put("newmsg",newmsgNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | newmsg=" + newmsgNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Tag names here mix cases, as with newEmail next to newmsg, and each must
                    // match letter for letter; <newemail> leaves this key absent.
                    NodeList newEmailNL = e.getElementsByTagName("newEmail");
                    if (newEmailNL != null) {
                        Element newEmailNE = (Element)newEmailNL.item(0);
                        if (newEmailNE != null) {
                            newEmailNL = newEmailNE.getChildNodes();
                            if (newEmailNL!=null && newEmailNL.getLength() > 0) {
                                parameters.put("newEmail",newEmailNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | newEmail=" + newEmailNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // <noAds>false</noAds> stores the String "false". Nothing converts it to a
                    // boolean, so "FALSE", "0" and "no" also pass through unchanged.
                    NodeList noAdsNL = e.getElementsByTagName("noAds");
                    if (noAdsNL != null) {
                        Element noAdsNE = (Element)noAdsNL.item(0);
                        if (noAdsNE != null) {
                            noAdsNL = noAdsNE.getChildNodes();
                            if (noAdsNL!=null && noAdsNL.getLength() > 0) {
                                parameters.put("noAds",noAdsNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | noAds=" + noAdsNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Line breaks inside the text are kept: a value written over two lines is
                    // stored with the newline between its parts.
                    NodeList newphotoNL = e.getElementsByTagName("newphoto");
                    if (newphotoNL != null) {
                        Element newphotoNE = (Element)newphotoNL.item(0);
                        if (newphotoNE != null) {
                            newphotoNL = newphotoNE.getChildNodes();
                            if (newphotoNL!=null && newphotoNL.getLength() > 0) {
                                parameters.put("newphoto",newphotoNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | newphoto=" + newphotoNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // When an element sits in the middle of the text, only the part before it is
                    // read: <itemTypeid>12<b/>34</itemTypeid> stores "12", and "34" is ignored.
                    NodeList itemTypeidNL = e.getElementsByTagName("itemTypeid");
                    if (itemTypeidNL != null) {
                        Element itemTypeidNE = (Element)itemTypeidNL.item(0);
                        if (itemTypeidNE != null) {
                            itemTypeidNL = itemTypeidNE.getChildNodes();
                            if (itemTypeidNL!=null && itemTypeidNL.getLength() > 0) {
                                parameters.put("itemTypeid",itemTypeidNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | itemTypeid=" + itemTypeidNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // <itemPrice>4.99</itemPrice> stores "4.99" exactly as written. No rounding or
                    // locale handling happens, so "4,99" is stored as it is too.
                    NodeList itemPriceNL = e.getElementsByTagName("itemPrice");
                    if (itemPriceNL != null) {
                        Element itemPriceNE = (Element)itemPriceNL.item(0);
                        if (itemPriceNE != null) {
                            itemPriceNL = itemPriceNE.getChildNodes();
                            if (itemPriceNL!=null && itemPriceNL.getLength() > 0) {
                                parameters.put("itemPrice",itemPriceNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | itemPrice=" + itemPriceNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // A match anywhere inside the result counts, so a <messaging> placed under
                    // some other wrapper within the same result is still found, while one outside
                    // every result is never read.
                    NodeList messagingNL = e.getElementsByTagName("messaging");
                    if (messagingNL != null) {
                        Element messagingNE = (Element)messagingNL.item(0);
                        if (messagingNE != null) {
                            messagingNL = messagingNE.getChildNodes();
                            if (messagingNL!=null && messagingNL.getLength() > 0) {
                                parameters.put("messaging",messagingNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | messaging=" + messagingNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Only the literal keys written in these blocks ever reach the map; any other
                    // tags the reply contains are ignored.
                    NodeList getEmailListNL = e.getElementsByTagName("getEmailList");
                    if (getEmailListNL != null) {
                        Element getEmailListNE = (Element)getEmailListNL.item(0);
                        if (getEmailListNE != null) {
                            getEmailListNL = getEmailListNE.getChildNodes();
                            if (getEmailListNL!=null && getEmailListNL.getLength() > 0) {
                                parameters.put("getEmailList",getEmailListNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getEmailList=" + getEmailListNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // With
                    // <result><result><getFavoritesList>1</getFavoritesList></result></result>,
                    // the outer pass stores "1" and the inner pass stores "1" again. The same put
                    // happens twice with no change, and the value is logged twice.
                    NodeList getFavoritesListNL = e.getElementsByTagName("getFavoritesList");
                    if (getFavoritesListNL != null) {
                        Element getFavoritesListNE = (Element)getFavoritesListNL.item(0);
                        if (getFavoritesListNE != null) {
                            getFavoritesListNL = getFavoritesListNE.getChildNodes();
                            if (getFavoritesListNL!=null && getFavoritesListNL.getLength() > 0) {
                                parameters.put("getFavoritesList",getFavoritesListNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getFavoritesList=" + getFavoritesListNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // A tag that is empty in a later result, such as <getProfileList/>, does not
                    // erase a value stored from an earlier result, because nothing is put for it.
                    NodeList getProfileListNL = e.getElementsByTagName("getProfileList");
                    if (getProfileListNL != null) {
                        Element getProfileListNE = (Element)getProfileListNL.item(0);
                        if (getProfileListNE != null) {
                            getProfileListNL = getProfileListNE.getChildNodes();
                            if (getProfileListNL!=null && getProfileListNL.getLength() > 0) {
                                parameters.put("getProfileList",getProfileListNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getProfileList=" + getProfileListNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList updateProfileNL = e.getElementsByTagName("updateProfile");
                    if (updateProfileNL != null) {
                        Element updateProfileNE = (Element)updateProfileNL.item(0);
                        if (updateProfileNE != null) {
                            updateProfileNL = updateProfileNE.getChildNodes();
                            if (updateProfileNL!=null && updateProfileNL.getLength() > 0) {
                                parameters.put("updateProfile",updateProfileNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | updateProfile=" + updateProfileNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList getPhotoGalleryListNL = e.getElementsByTagName("getPhotoGalleryList");
                    if (getPhotoGalleryListNL != null) {
                        Element getPhotoGalleryListNE = (Element)getPhotoGalleryListNL.item(0);
                        if (getPhotoGalleryListNE != null) {
                            getPhotoGalleryListNL = getPhotoGalleryListNE.getChildNodes();
                            if (getPhotoGalleryListNL!=null && getPhotoGalleryListNL.getLength() > 0) {
                                parameters.put("getPhotoGalleryList",getPhotoGalleryListNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getPhotoGalleryList=" + getPhotoGalleryListNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Separate tags give separate keys; updateEmail, delEmail and deleteEmail are
                    // each looked up and stored on their own.
                    NodeList updateEmailNL = e.getElementsByTagName("updateEmail");
                    if (updateEmailNL != null) {
                        Element updateEmailNE = (Element)updateEmailNL.item(0);
                        if (updateEmailNE != null) {
                            updateEmailNL = updateEmailNE.getChildNodes();
                            if (updateEmailNL!=null && updateEmailNL.getLength() > 0) {
                                parameters.put("updateEmail",updateEmailNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | updateEmail=" + updateEmailNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Signs are plain text: <delEmail>-1</delEmail> stores "-1".
                    NodeList delEmailNL = e.getElementsByTagName("delEmail");
                    if (delEmailNL != null) {
                        Element delEmailNE = (Element)delEmailNL.item(0);
                        if (delEmailNE != null) {
                            delEmailNL = delEmailNE.getChildNodes();
                            if (delEmailNL!=null && delEmailNL.getLength() > 0) {
                                parameters.put("delEmail",delEmailNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | delEmail=" + delEmailNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Characters arrive already decoded: a value written as &#233; stores the
                    // single character é.
                    NodeList composeEmailNL = e.getElementsByTagName("composeEmail");
                    if (composeEmailNL != null) {
                        Element composeEmailNE = (Element)composeEmailNL.item(0);
                        if (composeEmailNE != null) {
                            composeEmailNL = composeEmailNE.getChildNodes();
                            if (composeEmailNL!=null && composeEmailNL.getLength() > 0) {
                                parameters.put("composeEmail",composeEmailNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | composeEmail=" + composeEmailNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // The tag searched for and the key stored under are two separate literals.
                    // When adding a key by copying a block, both literals must change together for
                    // the map to carry the new name.
                    NodeList updMsgToReadNL = e.getElementsByTagName("updMsgToRead");
                    if (updMsgToReadNL != null) {
                        Element updMsgToReadNE = (Element)updMsgToReadNL.item(0);
                        if (updMsgToReadNE != null) {
                            updMsgToReadNL = updMsgToReadNE.getChildNodes();
                            if (updMsgToReadNL!=null && updMsgToReadNL.getLength() > 0) {
                                parameters.put("updMsgToRead",updMsgToReadNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | updMsgToRead=" + updMsgToReadNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // A tag can sit inside one already read for another key. In
                    // <addFavorites><deleteFavorites>2</deleteFavorites></addFavorites>, the
                    // addFavorites key gets null because its first child is an element, and this
                    // key gets "2".
                    NodeList deleteFavoritesNL = e.getElementsByTagName("deleteFavorites");
                    if (deleteFavoritesNL != null) {
                        Element deleteFavoritesNE = (Element)deleteFavoritesNL.item(0);
                        if (deleteFavoritesNE != null) {
                            deleteFavoritesNL = deleteFavoritesNE.getChildNodes();
                            if (deleteFavoritesNL!=null && deleteFavoritesNL.getLength() > 0) {
                                parameters.put("deleteFavorites",deleteFavoritesNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | deleteFavorites=" + deleteFavoritesNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList delPhotoGalleryNL = e.getElementsByTagName("delPhotoGallery");
                    if (delPhotoGalleryNL != null) {
                        Element delPhotoGalleryNE = (Element)delPhotoGalleryNL.item(0);
                        if (delPhotoGalleryNE != null) {
                            delPhotoGalleryNL = delPhotoGalleryNE.getChildNodes();
                            if (delPhotoGalleryNL!=null && delPhotoGalleryNL.getLength() > 0) {
                                parameters.put("delPhotoGallery",delPhotoGalleryNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | delPhotoGallery=" + delPhotoGalleryNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // The list variable's name differs from the tag searched for. Only the tag
                    // literal and the key literal, which are the same here, decide what is read
                    // and where it is stored.
                    NodeList inappProductNL = e.getElementsByTagName("paypal");
                    if (inappProductNL != null) {
                        Element inappProductNE = (Element)inappProductNL.item(0);
                        if (inappProductNE != null) {
                            inappProductNL = inappProductNE.getChildNodes();
                            if (inappProductNL!=null && inappProductNL.getLength() > 0) {
                                parameters.put("paypal",inappProductNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | paypal=" + inappProductNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Underscores are ordinary name characters, so the tag must be written with
                    // the underscore exactly; any other spelling leaves the key absent.
                    NodeList paypalReceipientNL = e.getElementsByTagName("paypal_receipient");
                    if (paypalReceipientNL != null) {
                        Element paypalReceipientNE = (Element)paypalReceipientNL.item(0);
                        if (paypalReceipientNE != null) {
                            paypalReceipientNL = paypalReceipientNE.getChildNodes();
                            if (paypalReceipientNL!=null && paypalReceipientNL.getLength() > 0) {
                                parameters.put("paypal_receipient",paypalReceipientNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | paypal_receipient=" + paypalReceipientNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList paypalAppidNL = e.getElementsByTagName("paypal_appid");
                    if (paypalAppidNL != null) {
                        Element paypalAppidNE = (Element)paypalAppidNL.item(0);
                        if (paypalAppidNE != null) {
                            paypalAppidNL = paypalAppidNE.getChildNodes();
                            if (paypalAppidNL!=null && paypalAppidNL.getLength() > 0) {
                                parameters.put("paypal_appid",paypalAppidNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | paypal_appid=" + paypalAppidNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // A value of "0" is stored like any other; only a tag with no child at all
                    // leaves the key out.
                    NodeList saveCallCreditNL = e.getElementsByTagName("saveCallCredit");
                    if (saveCallCreditNL != null) {
                        Element saveCallCreditNE = (Element)saveCallCreditNL.item(0);
                        if (saveCallCreditNE != null) {
                            saveCallCreditNL = saveCallCreditNE.getChildNodes();
                            if (saveCallCreditNL!=null && saveCallCreditNL.getLength() > 0) {
                                parameters.put("saveCallCredit",saveCallCreditNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | saveCallCredit=" + saveCallCreditNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList getCallRestrictionNL = e.getElementsByTagName("getCallRestriction");
                    if (getCallRestrictionNL != null) {
                        Element getCallRestrictionNE = (Element)getCallRestrictionNL.item(0);
                        if (getCallRestrictionNE != null) {
                            getCallRestrictionNL = getCallRestrictionNE.getChildNodes();
                            if (getCallRestrictionNL!=null && getCallRestrictionNL.getLength() > 0) {
                                parameters.put("getCallRestriction",getCallRestrictionNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getCallRestriction=" + getCallRestrictionNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList getCallGenderNL = e.getElementsByTagName("getCallGender");
                    if (getCallGenderNL != null) {
                        Element getCallGenderNE = (Element)getCallGenderNL.item(0);
                        if (getCallGenderNE != null) {
                            getCallGenderNL = getCallGenderNE.getChildNodes();
                            if (getCallGenderNL!=null && getCallGenderNL.getLength() > 0) {
                                parameters.put("getCallGender",getCallGenderNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getCallGender=" + getCallGenderNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList getNewsEmailNL = e.getElementsByTagName("getNewsEmail");
                    if (getNewsEmailNL != null) {
                        Element getNewsEmailNE = (Element)getNewsEmailNL.item(0);
                        if (getNewsEmailNE != null) {
                            getNewsEmailNL = getNewsEmailNE.getChildNodes();
                            if (getNewsEmailNL!=null && getNewsEmailNL.getLength() > 0) {
                                parameters.put("getNewsEmail",getNewsEmailNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getNewsEmail=" + getNewsEmailNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList getNotifEmailNL = e.getElementsByTagName("getNotifEmail");
                    if (getNotifEmailNL != null) {
                        Element getNotifEmailNE = (Element)getNotifEmailNL.item(0);
                        if (getNotifEmailNE != null) {
                            getNotifEmailNL = getNotifEmailNE.getChildNodes();
                            if (getNotifEmailNL!=null && getNotifEmailNL.getLength() > 0) {
                                parameters.put("getNotifEmail",getNotifEmailNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getNotifEmail=" + getNotifEmailNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList allowshareNL = e.getElementsByTagName("allowshare");
                    if (allowshareNL != null) {
                        Element allowshareNE = (Element)allowshareNL.item(0);
                        if (allowshareNE != null) {
                            allowshareNL = allowshareNE.getChildNodes();
                            if (allowshareNL!=null && allowshareNL.getLength() > 0) {
                                parameters.put("allowshare",allowshareNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | allowshare=" + allowshareNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList getNotifChatNL = e.getElementsByTagName("getNotifChat");
                    if (getNotifChatNL != null) {
                        Element getNotifChatNE = (Element)getNotifChatNL.item(0);
                        if (getNotifChatNE != null) {
                            getNotifChatNL = getNotifChatNE.getChildNodes();
                            if (getNotifChatNL!=null && getNotifChatNL.getLength() > 0) {
                                parameters.put("getNotifChat",getNotifChatNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getNotifChat=" + getNotifChatNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Each block logs right after its put, so the log lists the found keys in
                    // block order rather than document order. A reply with <allowshare> before
                    // <ip> still logs ip first.
                    NodeList updateCallCreditNL = e.getElementsByTagName("updateCallCredit");
                    if (updateCallCreditNL != null) {
                        Element updateCallCreditNE = (Element)updateCallCreditNL.item(0);
                        if (updateCallCreditNE != null) {
                            updateCallCreditNL = updateCallCreditNE.getChildNodes();
                            if (updateCallCreditNL!=null && updateCallCreditNL.getLength() > 0) {
                                parameters.put("updateCallCredit",updateCallCreditNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | updateCallCredit=" + updateCallCreditNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList showLocationNL = e.getElementsByTagName("showLocation");
                    if (showLocationNL != null) {
                        Element showLocationNE = (Element)showLocationNL.item(0);
                        if (showLocationNE != null) {
                            showLocationNL = showLocationNE.getChildNodes();
                            if (showLocationNL!=null && showLocationNL.getLength() > 0) {
                                parameters.put("showLocation",showLocationNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | showLocation=" + showLocationNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList saveChangeRequestNL = e.getElementsByTagName("saveChangeRequest");
                    if (saveChangeRequestNL != null) {
                        Element saveChangeRequestNE = (Element)saveChangeRequestNL.item(0);
                        if (saveChangeRequestNE != null) {
                            saveChangeRequestNL = saveChangeRequestNE.getChildNodes();
                            if (saveChangeRequestNL!=null && saveChangeRequestNL.getLength() > 0) {
                                parameters.put("saveChangeRequest",saveChangeRequestNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | saveChangeRequest=" + saveChangeRequestNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList saveCallRestrictionNL = e.getElementsByTagName("saveCallRestriction");
                    if (saveCallRestrictionNL != null) {
                        Element saveCallRestrictionNE = (Element)saveCallRestrictionNL.item(0);
                        if (saveCallRestrictionNE != null) {
                            saveCallRestrictionNL = saveCallRestrictionNE.getChildNodes();
                            if (saveCallRestrictionNL!=null && saveCallRestrictionNL.getLength() > 0) {
                                parameters.put("saveCallRestriction",saveCallRestrictionNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | saveCallRestriction=" + saveCallRestrictionNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList regSIPNL = e.getElementsByTagName("regSIP");
                    if (regSIPNL != null) {
                        Element regSIPNE = (Element)regSIPNL.item(0);
                        if (regSIPNE != null) {
                            regSIPNL = regSIPNE.getChildNodes();
                            if (regSIPNL!=null && regSIPNL.getLength() > 0) {
                                parameters.put("regSIP",regSIPNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | regSIP=" + regSIPNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList saveMeditationSessionNL = e.getElementsByTagName("saveMeditationSession");
                    if (saveMeditationSessionNL != null) {
                        Element saveMeditationSessionNE = (Element)saveMeditationSessionNL.item(0);
                        if (saveMeditationSessionNE != null) {
                            saveMeditationSessionNL = saveMeditationSessionNE.getChildNodes();
                            if (saveMeditationSessionNL!=null && saveMeditationSessionNL.getLength() > 0) {
                                parameters.put("saveMeditationSession",saveMeditationSessionNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | saveMeditationSession=" + saveMeditationSessionNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList addFavoritesNL = e.getElementsByTagName("addFavorites");
                    if (addFavoritesNL != null) {
                        Element addFavoritesNE = (Element)addFavoritesNL.item(0);
                        if (addFavoritesNE != null) {
                            addFavoritesNL = addFavoritesNE.getChildNodes();
                            if (addFavoritesNL!=null && addFavoritesNL.getLength() > 0) {
                                parameters.put("addFavorites",addFavoritesNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | addFavorites=" + addFavoritesNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList deleteEmailNL = e.getElementsByTagName("deleteEmail");
                    if (deleteEmailNL != null) {
                        Element deleteEmailNE = (Element)deleteEmailNL.item(0);
                        if (deleteEmailNE != null) {
                            deleteEmailNL = deleteEmailNE.getChildNodes();
                            if (deleteEmailNL!=null && deleteEmailNL.getLength() > 0) {
                                parameters.put("deleteEmail",deleteEmailNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | deleteEmail=" + deleteEmailNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList changepasswordNL = e.getElementsByTagName("changepassword");
                    if (changepasswordNL != null) {
                        Element changepasswordNE = (Element)changepasswordNL.item(0);
                        if (changepasswordNE != null) {
                            changepasswordNL = changepasswordNE.getChildNodes();
                            if (changepasswordNL!=null && changepasswordNL.getLength() > 0) {
                                parameters.put("changepassword",changepasswordNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | changepassword=" + changepasswordNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList changestatusNL = e.getElementsByTagName("changestatus");
                    if (changestatusNL != null) {
                        Element changestatusNE = (Element)changestatusNL.item(0);
                        if (changestatusNE != null) {
                            changestatusNL = changestatusNE.getChildNodes();
                            if (changestatusNL!=null && changestatusNL.getLength() > 0) {
                                parameters.put("changestatus",changestatusNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | changestatus=" + changestatusNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList photosharingNL = e.getElementsByTagName("photosharing");
                    if (photosharingNL != null) {
                        Element photosharingNE = (Element)photosharingNL.item(0);
                        if (photosharingNE != null) {
                            photosharingNL = photosharingNE.getChildNodes();
                            if (photosharingNL!=null && photosharingNL.getLength() > 0) {
                                parameters.put("photosharing",photosharingNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | photosharing=" + photosharingNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // This key and "syscode" are looked up independently. A reply holding both
                    // fills both keys, and one holding only getUserSysCode leaves "syscode"
                    // absent.
                    NodeList getUserSysCodeNL = e.getElementsByTagName("getUserSysCode");
                    if (getUserSysCodeNL != null) {
                        Element getUserSysCodeNE = (Element)getUserSysCodeNL.item(0);
                        if (getUserSysCodeNE != null) {
                            getUserSysCodeNL = getUserSysCodeNE.getChildNodes();
                            if (getUserSysCodeNL!=null && getUserSysCodeNL.getLength() > 0) {
                                parameters.put("getUserSysCode", getUserSysCodeNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getUserSysCode=" + getUserSysCodeNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList signUpUserNL = e.getElementsByTagName("signUpUser");
                    if (signUpUserNL != null) {
                        Element signUpUserNE = (Element)signUpUserNL.item(0);
                        if (signUpUserNE != null) {
                            signUpUserNL = signUpUserNE.getChildNodes();
                            if (signUpUserNL!=null && signUpUserNL.getLength() > 0) {
                                parameters.put("signUpUser",signUpUserNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | signUpUser=" + signUpUserNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList socialloginNL = e.getElementsByTagName("sociallogin");
                    if (socialloginNL != null) {
                        Element socialloginNE = (Element)socialloginNL.item(0);
                        if (socialloginNE != null) {
                            socialloginNL = socialloginNE.getChildNodes();
                            if (socialloginNL!=null && socialloginNL.getLength() > 0) {
                                parameters.put("sociallogin",socialloginNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | sociallogin=" + socialloginNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList addNewFriendNL = e.getElementsByTagName("addNewFriend");
                    if (addNewFriendNL != null) {
                        Element addNewFriendNE = (Element)addNewFriendNL.item(0);
                        if (addNewFriendNE != null) {
                            addNewFriendNL = addNewFriendNE.getChildNodes();
                            if (addNewFriendNL!=null && addNewFriendNL.getLength() > 0) {
                                parameters.put("addNewFriend",addNewFriendNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | addNewFriend=" + addNewFriendNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList acceptAddFriendNL = e.getElementsByTagName("acceptAddFriend");
                    if (acceptAddFriendNL != null) {
                        Element acceptAddFriendNE = (Element)acceptAddFriendNL.item(0);
                        if (acceptAddFriendNE != null) {
                            acceptAddFriendNL = acceptAddFriendNE.getChildNodes();
                            if (acceptAddFriendNL!=null && acceptAddFriendNL.getLength() > 0) {
                                parameters.put("acceptAddFriend",acceptAddFriendNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | acceptAddFriend=" + acceptAddFriendNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList delUserFriendNL = e.getElementsByTagName("delUserFriend");
                    if (delUserFriendNL != null) {
                        Element delUserFriendNE = (Element)delUserFriendNL.item(0);
                        if (delUserFriendNE != null) {
                            delUserFriendNL = delUserFriendNE.getChildNodes();
                            if (delUserFriendNL!=null && delUserFriendNL.getLength() > 0) {
                                parameters.put("delUserFriend",delUserFriendNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | delUserFriend=" + delUserFriendNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList blockUserFriendNL = e.getElementsByTagName("blockUserFriend");
                    if (blockUserFriendNL != null) {
                        Element blockUserFriendNE = (Element)blockUserFriendNL.item(0);
                        if (blockUserFriendNE != null) {
                            blockUserFriendNL = blockUserFriendNE.getChildNodes();
                            if (blockUserFriendNL!=null && blockUserFriendNL.getLength() > 0) {
                                parameters.put("blockUserFriend",blockUserFriendNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | blockUserFriend=" + blockUserFriendNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList blockMemberNL = e.getElementsByTagName("blockMember");
                    if (blockMemberNL != null) {
                        Element blockMemberNE = (Element)blockMemberNL.item(0);
                        if (blockMemberNE != null) {
                            blockMemberNL = blockMemberNE.getChildNodes();
                            if (blockMemberNL!=null && blockMemberNL.getLength() > 0) {
                                parameters.put("blockMember",blockMemberNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | blockMember=" + blockMemberNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // Leading zeros survive because nothing parses the text: <rand>0042</rand>
                    // stores "0042".
                    NodeList randNL = e.getElementsByTagName("rand");
                    if (randNL != null) {
                        Element randNE = (Element)randNL.item(0);
                        if (randNE != null) {
                            randNL = randNE.getChildNodes();
                            if (randNL!=null && randNL.getLength() > 0) {
                                parameters.put("rand",randNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | rand=" + randNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList typingNL = e.getElementsByTagName("typing");
                    if (typingNL != null) {
                        Element typingNE = (Element)typingNL.item(0);
                        if (typingNE != null) {
                            typingNL = typingNE.getChildNodes();
                            if (typingNL!=null && typingNL.getLength() > 0) {
                                parameters.put("typing",typingNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | typing=" + typingNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList userIsTypingNL = e.getElementsByTagName("userIsTyping");
                    if (userIsTypingNL != null) {
                        Element userIsTypingNE = (Element)userIsTypingNL.item(0);
                        if (userIsTypingNE != null) {
                            userIsTypingNL = userIsTypingNE.getChildNodes();
                            if (userIsTypingNL!=null && userIsTypingNL.getLength() > 0) {
                                parameters.put("userIsTyping",userIsTypingNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | userIsTyping=" + userIsTypingNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList allowCallNL = e.getElementsByTagName("allowCall");
                    if (allowCallNL != null) {
                        Element allowCallNE = (Element)allowCallNL.item(0);
                        if (allowCallNE != null) {
                            allowCallNL = allowCallNE.getChildNodes();
                            if (allowCallNL!=null && allowCallNL.getLength() > 0) {
                                parameters.put("allowCall",allowCallNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | allowCall=" + allowCallNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList getCallCreditNL = e.getElementsByTagName("getCallCredit");
                    if (getCallCreditNL != null) {
                        Element getCallCreditNE = (Element)getCallCreditNL.item(0);
                        if (getCallCreditNE != null) {
                            getCallCreditNL = getCallCreditNE.getChildNodes();
                            if (getCallCreditNL!=null && getCallCreditNL.getLength() > 0) {
                                parameters.put("getCallCredit",getCallCreditNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getCallCredit=" + getCallCreditNL.item(0).getNodeValue());
                            }
                        }
                    }

                    NodeList earnedCreditNL = e.getElementsByTagName("earnedCredit");
                    if (earnedCreditNL != null) {
                        Element earnedCreditNE = (Element)earnedCreditNL.item(0);
                        if (earnedCreditNE != null) {
                            earnedCreditNL = earnedCreditNE.getChildNodes();
                            if (earnedCreditNL!=null && earnedCreditNL.getLength() > 0) {
                                parameters.put("earnedCredit",earnedCreditNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | earnedCredit=" + earnedCreditNL.item(0).getNodeValue());
                            }
                        }
                    }

                    // The last lookup for this result. The loop then moves to the next result
                    // element, which can still overwrite any key set here.
                    NodeList getInappProductNL = e.getElementsByTagName("getInappProduct");
                    if (getInappProductNL != null) {
                        Element getInappProductNE = (Element)getInappProductNL.item(0);
                        if (getInappProductNE != null) {
                            getInappProductNL = getInappProductNE.getChildNodes();
                            if (getInappProductNL!=null && getInappProductNL.getLength() > 0) {
                                parameters.put("getInappProduct",getInappProductNL.item(0).getNodeValue());
                                Log.d(TAG, TAG + " | getInappProduct=" + getInappProductNL.item(0).getNodeValue());
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Every failure ends here: parser setup, I/O and malformed XML. Values already
            // gathered are dropped rather than returned in part. The finally block still runs before this return.
            Log.d(TAG, TAG + " | Exception; " + e);
            // Discards the partly filled map so that callers never see values from a reply that
            // failed part way.
            return null;
        }
        finally {
            // Runs on both the normal and the exception path, so the caller's stream is closed
            // either way and cannot be read again afterwards; a null stream is simply skipped.
            if (is != null)
            {
                try {
                    // A failure while closing is swallowed and changes neither the map nor the
                    // null already chosen as the return value.
                    is.close();
                }
                catch (IOException e) {
                }
            }
        }
        // Reached only when nothing threw. The map may be empty if no listed tag was found, and it
        // may hold null values for tags whose first child has no value.
        return parameters;
    }
}
