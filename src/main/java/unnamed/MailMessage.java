/*
 * Typed accessors over a Record's integer-keyed fields for one mail message: subject, body, times,
 * unread and read-receipt flags, sender, recipient lists, body info and attachments each sit under
 * a fixed key. Setters store through setField, and getters read through the Record helpers with a
 * default for absent values. Address and sync sub-records come back as new wrapper objects around
 * the stored maps. isValid type-checks each key it knows first, then validates the nested sender,
 * recipient and info records.
 */
package unnamed;

import java.util.Date;

/*
 * MailMessage is record type of Mail
 */
public final class MailMessage
        extends Record {

    private static final Log log = Log.getLogger();

    /**
     * Creates a new instance of MailMessage
     */
    public MailMessage() {
        super();
    }

    public MailMessage( final int id ) {
        super( id );
    }

    public MailMessage( final IntObjectMap fields ) {
        super( fields );
    }

    /**
     * Returns the raw value under the attachments key cast to ObjectList; a stored value of
     * another type throws ClassCastException.
     */
    public final ObjectList getAttachments() {
        return (ObjectList) this.getValue( 1054748 );
    }

    public final Result setSubject( final String subject ) {
        this.setField( 1054721, subject );
        return Result.SUCCESS;
    }

    public final String getSubject() {
        return this.getString( 1054721, null );
    }

    /**
     * Subjects of 1–9 characters come back unchanged; longer ones keep the first 7 and last 3
     * characters around "...". Example: "Quarterly report draft" (22 characters) gives
     * "Quarter...aft". The result is always 13 characters, even for a 10-character subject. A null
     * or empty subject gives "".
     */
    public final String getShortSubject() {

        String subject = this.getSubject();

        if( subject == null) {
            return "";
        }

        final int length = subject.length();
        if ( length == 0 ) {
            return "";
        } else if ( length < 10 ) {
            return subject;
        }

        subject =
                new StringBuffer().append( subject.substring( 0, 7 ) ).append(
                        "..." ).append( subject.substring( length - 3 ) ).toString();

        return subject;
    }

    public final Result setBody( final String body ) {
        this.setField( 1054722, body );
        return Result.SUCCESS;
    }

    public final String getBody() {
        return this.getString( 1054722, null );
    }

    public final Result setDeliveryTime( final Date time ) {
        this.setField( 1054723, time );
        return Result.SUCCESS;
    }

    public final Date getDeliveryTime() {
        return this.getDate( 1054723 );
    }

    public final Result setUnread( final boolean unread ) {
        // isValid rejects a non-Boolean under this key.
        this.setField( 1054724, DateUtil.toBoolean( unread ) );
        return Result.SUCCESS;
    }

    public final boolean isUnread() {
        // An absent flag counts as unread; hasUnread tells whether the flag was stored at all.
        return this.getBoolean( 1054724, true );
    }

    public final boolean hasUnread() {
        return this.containsKey( 1054724 );
    }

    public final short getImportance() {
        // Falls back to (short) 5 when no importance is stored; isValid requires a Short under
        // this key.
        return this.getShort(
                1054732,
                (short) 5 );
    }

    public final Result setOriginalMsgId( final int originalMsgId ) {
        // The id is boxed as an Integer, the type isValid demands here; getOriginalMsgId falls
        // back to 0 when unset.
        this.setField( 1054733,
                new Integer( originalMsgId ) );
        return Result.SUCCESS;
    }

    public final int getOriginalMsgId() {
        return this.getInt( 1054733, 0 );
    }

    public final Result setOriginalMsgAction( final int originalMsgAction ) {
        this.setField( 1054738,
                new Integer( originalMsgAction ) );
        return Result.SUCCESS;
    }

    public final int getOriginalMsgAction() {
        return this.getInt( 1054738, 0 );
    }

    public final boolean isReadReceiptRequested() {
        // Absent means false; no setter for this key appears in this class.
        return this.getBoolean( 1054751, false );
    }

    public final Result setReadReceiptHandled( final boolean handled ) {
        this.setField( 1054752, DateUtil.toBoolean( handled ) );
        return Result.SUCCESS;
    }

    public final boolean isReadReceiptHandled() {
        // The result depends only on whether the key is present, not on the flag value stored by
        // setReadReceiptHandled.
        return this.containsKey( 1054752 );
    }

    public final Result setSender( final MailAddressProps sender ) {
        this.setField( 1054725, sender );
        return Result.SUCCESS;
    }

    public final MailAddressProps getSender() {
        // Builds a new wrapper around the stored map on each call; use hasSender to test presence
        // first.
        return new MailAddressProps( this.getMap( 1054725 ) );
    }

    public final boolean hasSender() {
        return this.containsKey( 1054725 );
    }

    /**
     * Uses the general recipient list under 1054753, which is separate from the three typed lists.
     * A list is created on first use, and setField runs on every call so that a newly created list
     * gets stored. hasRecipients does not look at this list.
     */
    public final Result addRecipient( final MailAddressProps recipient ) {
        TrackedSet recipientList =
                this.getTable( 1054753 );
        if ( recipientList == null ) {
            recipientList = new ObjectList();
        }
        recipientList.add( recipient );
        this.setField( 1054753, recipientList );
        return Result.SUCCESS;
    }

    public final int getRecipientCount() {
        final TrackedSet recipientList =
                this.getTable( 1054753 );
        // Gives -1 when no list exists, whereas getRecipientCountOfType gives 0 in the same case.
        return recipientList == null ?
                -1 :
                recipientList.size();
    }

    public final MailAddressProps getRecipient( final int index ) {
        final ObjectList2 recipientList =
                (ObjectList2) this.getTable( 1054753 );
        // Returns null when there is no list or when index >= size. Each element is cast to
        // IntObjectMap and wrapped in a new MailAddressProps.
        return recipientList != null &&
                index < recipientList.size() ?
                new MailAddressProps( (IntObjectMap) recipientList.get( index )  ) :
                null;
    }

    public final Result setRecipientOfType( final int type,
            final MailAddressProps recipient ) {

        // Type codes map to keys: 1 → 1054727 and 2 → 1054728, while any other value falls back to
        // 1054726. From isValid's messages these are the CC, BCC and TO lists. getRecipientOfType
        // and getRecipientCountOfType use the same mapping.
        int key;
        switch ( type ) {
        case 1: {
            key = 1054727;
            break;
        }
        case 2: {
            key = 1054728;
            break;
        }
        default: {
            key = 1054726;
            break;
        }
        }

        TrackedSet recipientList = this.getTable( key );
        if ( recipientList == null ) {
            recipientList = new ObjectList();
        }
        recipientList.add( recipient );
        this.setField( key, recipientList );
        return Result.SUCCESS;
    }

    public final boolean hasRecipients() {
        return this.containsKey( 1054726 ) ||
                this.containsKey( 1054727 ) ||
                this.containsKey( 1054728 );
    }

    public final PartialSyncState getBodyInfo() {
        final IntObjectMap map =
                (IntObjectMap) this.getValue( 1054737 );
        // Null when the key is absent; otherwise the stored map is wrapped, and a non-map value
        // would throw ClassCastException on the cast.
        return map != null ?
                new PartialSyncState( map ) :
                null;
    }

    public final boolean hasBodyInfo() {
        return this.containsKey( 1054737 );
    }

    public final MailAddressProps getRecipientOfType( final int type,
            final int index ) {
        int key;
        switch ( type ) {
        case 1: {
            key = 1054727;
            break;
        }
        case 2: {
            key = 1054728;
            break;
        }
        default: {
            key = 1054726;
            break;
        }
        }

        final ObjectList2 recipientList = (ObjectList2) this.getTable( key );
        // Out-of-range indexes and missing lists both yield null, so callers cannot tell them
        // apart.
        if ( recipientList == null ||
                index >= recipientList.size() ) {
            return null;
        }
        return new MailAddressProps( (IntObjectMap) recipientList.get( index )  );
    }

    public final int getRecipientCountOfType( final int type ) {
        // The key starts at the TO list, so the default branch only has to break.
        int key = 1054726;
        switch ( type ) {
        case 1: {
            key = 1054727;
            break;
        }
        case 2: {
            key = 1054728;
            break;
        }
        default: {
            break;
        }
        }
        final TrackedSet recipientList = this.getTable( key );
        return recipientList == null ?
                0 :
                recipientList.size();
    }

    /**
     * super.isValid must pass first. Each key is then type-checked in a fixed order, and the first
     * mismatch is logged and fails. Only after that are the sender, every recipient entry and the
     * info maps validated through their wrapper classes. Because the type checks come first, the
     * casts in the second half cannot throw ClassCastException.
     */
    public final boolean isValid() {
        if ( super.isValid() ) {
            // When a subject is required it must be a String, and null fails because null
            // instanceof String is false; otherwise it may be absent but must be a String if
            // present.
            if ( this.isSubjectRequired() ) {
                if ( !( this.getValue( 1054721 ) instanceof String ) ) {
                    Log.error( "get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type or null" );
                    return false;
                }
            } else if ( this.getValue( 1054721 ) != null &&
                    !( this.getValue( 1054721 ) instanceof String ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054722 ) != null &&
                    !( this.getValue( 1054722 ) instanceof String ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_BODY) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054723 ) != null &&
                    !( this.getValue( 1054723 ) instanceof Date ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054724 ) != null &&
                    !( this.getValue( 1054724 ) instanceof Boolean ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_UNREAD) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054725 ) != null &&
                    !( this.getValue( 1054725 ) instanceof IntObjectMap ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_SENDER) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054726 ) != null &&
                    !( this.getValue( 1054726 ) instanceof ObjectList2 ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054727 ) != null &&
                    !( this.getValue( 1054727 ) instanceof ObjectList2 ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054728 ) != null &&
                    !( this.getValue( 1054728 ) instanceof ObjectList2 ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054730 ) != null &&
                    !( this.getValue( 1054730 ) instanceof String ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054748 ) != null &&
                    !( this.getValue( 1054748 ) instanceof ObjectList2 ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054731 ) != null &&
                    !( this.getValue( 1054731 ) instanceof Date ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_SENT_TIME) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054732 ) != null &&
                    !( this.getValue( 1054732 ) instanceof Short ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_IMPORTANCE) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054733 ) != null &&
                    !( this.getValue( 1054733 ) instanceof Integer ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054734 ) != null &&
                    !( this.getValue( 1054734 ) instanceof IntObjectMap ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054735 ) != null &&
                    !( this.getValue( 1054735 ) instanceof IntObjectMap ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054736 ) != null &&
                    !( this.getValue( 1054736 ) instanceof IntObjectMap ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054737 ) != null &&
                    !( this.getValue( 1054737 ) instanceof IntObjectMap ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_BODY_INFO) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054738 ) != null &&
                    !( this.getValue( 1054738 ) instanceof Integer ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION) is invalid type" );
                return false;
            }
            if ( this.getValue( 1054749 ) != null &&
                    !( this.getValue( 1054749 ) instanceof IntObjectMap ) ) {
                Log.error( "get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL) is invalid type" );
                return false;
            }

            // The sender map must also pass MailAddressProps.isValid.
            if ( this.getValue( 1054725 ) != null ) {
                final MailAddressProps map =
                        new MailAddressProps(
                                (IntObjectMap) this.getValue( 1054725 ) );
                if ( !map.isValid() ) {
                    return false;
                }
            }

            if ( this.getValue( 1054726 ) != null ) {

                final ObjectList2 recipientList =
                        (ObjectList2) this.getValue( 1054726 );
                // An empty list passes. Each element must be a non-null IntObjectMap and pass
                // MailAddressProps.isValid, and the first bad element fails the whole message. The
                // CC and BCC loops below apply the same rule.
                for ( int i = 0, size = recipientList.size(); i < size; ++i ) {
                    if ( !( recipientList.get( i ) instanceof IntObjectMap ) ) {
                        Log.error( "recipientList.get(i) is invalid type or null" );
                        return false;
                    }
                    final MailAddressProps map =
                            new MailAddressProps(
                                    (IntObjectMap) recipientList.get( i ) );
                    if ( !map.isValid() ) {
                        return false;
                    }
                }
            }

            if ( this.getValue( 1054727 ) != null ) {
                final ObjectList2 recipientList =
                        (ObjectList2) this.getValue( 1054727 );
                for ( int i = 0, size = recipientList.size(); i < size; ++i ) {
                    if ( !( recipientList.get( i ) instanceof IntObjectMap ) ) {
                        Log.error( "recipientList.get(i) is invalid type or null" );
                        return false;
                    }
                    final MailAddressProps map =
                            new MailAddressProps(
                                    (IntObjectMap) recipientList.get( i ) );
                    if ( !map.isValid() ) {
                        return false;
                    }
                }
            }
            if ( this.getValue( 1054728 ) != null ) {
                final ObjectList2 recipientList =
                        (ObjectList2) this.getValue( 1054728 );
                for ( int i = 0, size = recipientList.size(); i < size; ++i ) {
                    if ( !( recipientList.get( i ) instanceof IntObjectMap ) ) {
                        Log.error( "recipientList.get(i) is invalid type or null" );
                        return false;
                    }
                    final MailAddressProps map =
                            new MailAddressProps(
                                    (IntObjectMap) recipientList.get( i ) );
                    if ( !map.isValid() ) {
                        return false;
                    }
                }
            }

            // Each of the four recipient-info maps (TO, CC, BCC, ALL) is wrapped in SyncOptions
            // and must pass validatePartialParams.
            if ( this.getValue(
                    1054734 ) != null ) {
                final SyncOptions map =
                        new SyncOptions(
                                (IntObjectMap) this.getValue( 1054734 ) );
                if ( !map.validatePartialParams() ) {
                    return false;
                }
            }

            if ( this.getValue(
                    1054735 ) != null ) {
                final SyncOptions map =
                        new SyncOptions(
                                (IntObjectMap) this.getValue( 1054735 ) );
                if ( !map.validatePartialParams() ) {
                    return false;
                }
            }

            if ( this.getValue(
                    1054736 ) != null ) {
                final SyncOptions map =
                        new SyncOptions(
                                (IntObjectMap) this.getValue( 1054736 ) );
                if ( !map.validatePartialParams() ) {
                    return false;
                }
            }

            if ( this.getValue(
                    1054749 ) != null ) {
                final SyncOptions map =
                        new SyncOptions(
                                (IntObjectMap) this.getValue( 1054749 ) );
                if ( !map.validatePartialParams() ) {
                    return false;
                }
            }

            // The body info must pass PartialSyncState.isValid, the same wrapper that getBodyInfo
            // returns.
            if ( this.getValue( 1054737 ) != null ) {
                final PartialSyncState map =
                        new PartialSyncState(
                                (IntObjectMap) this.getValue( 1054737 ) );
                if ( !map.isValid() ) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /** What the mail did to its original: 1 reply, 2 reply to all, 3 forward */
    public final int getStatus() {
        // Returns 0 when no action is stored, through getInt's default.
        return getOriginalMsgAction();
    }

    public final void setAttachments( final ObjectList attachments ) {
        // Stores under the key that getAttachments reads, through put rather than setField.
        this.put( 1054748, attachments );
    }
}
