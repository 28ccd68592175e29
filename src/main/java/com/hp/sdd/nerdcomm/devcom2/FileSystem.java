package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Presents the LEDM FileSystem interface and an API for programming against it.
 *
 */
  @SuppressWarnings({ "unused", "boxing" })
public final class FileSystem extends LEDMBase {
  /**
   * sort methods for a file browser set of files
   */
  public enum SortMethod {
    UNSORTED, BY_NAME, BY_DATE, BY_SIZE,
  };

  /**
   * bundle key for the saved instance state
   */
  private static final String BUNDLE_KEY__FS_ROOT = "fsRoot";

  /**
   * bundle key for the saved instance state
   */
  private static final String BUNDLE_KEY__ATOM_SERVICES_URI = "atomServicesURI";

  /**
   * command options for method processRequest()
   */
  private static final int FILE_SYSTEM_COMMAND__CHECK_IF_SUPPORTED = 0;

  /**
   * command options for method processRequest()
   */
  private static final int FILE_SYSTEM_COMMAND__GET_DRIVE_LIST = 1;

  /**
   * command options for method processRequest()
   */
  private static final int FILE_SYSTEM_COMMAND__GET_DRIVE_STATUS = 2;

  /**
   * command options for method processRequest()
   */
  private static final int FILE_SYSTEM_COMMAND__GET_FILE_LISTING = 3;

  /**
   * resource Type from manifest
   */
  private static final String FILE_SYSTEM_RESOURCE_TYPE__ATOM_SERVICE = "service";

  /**
   * resource Type from manifest
   */
  private static final String FILE_SYSTEM_RESOURCE_TYPE__MANIFEST = "ledm:hpFileSystemManifest";

  /**
   * XML handler definition
   */
  private static final String XML_TAG_ATTRIBUTE__APP__CATEGORY__TERM = "term";

  /**
   * XML handler definition
   */
  private static final String XML_TAG_ATTRIBUTE__APP__COLLECTION__HREF = "href";

  /**
   * XML handler definition
   */
  private static final String XML_TAG_ATTRIBUTE__ATOM__CATEGORY__TERM = "term";

  /**
   * XML handler definition
   */
  private static final String XML_TAG_ATTRIBUTE__ATOM__CONTENT__TYPE = "type";

  /**
   * XML handler definition
   */
  private static final String XML_TAG_ATTRIBUTE__ATOM__ENTRY__TERM = "term";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__APP__CATEGORY = "category";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__APP__COLLECTION = "collection";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__APP__SERVICE = "service";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__APP__WORKSPACE = "workspace";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__ATOM__CATEGORY = "category";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__ATOM__CONTENT = "content";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__ATOM__ENTRY = "entry";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__ATOM__FEED = "feed";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__ATOM__ID = "id";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__ATOM__TITLE = "title";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__FSCAP__MAX_DEPTH_SUPPORTED = "MaxDepthSupported";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__FS__ACCESS = "Access";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__FS__SIZE = "Size";

  /**
   * XML handler definition
   */
  private static final String XML_TAG__FS__STATUS = "Status";

  /**
   * file/directory type restrictions for a file list
   */
  public enum ItemTypes {
    /**
     * just files, no directories
     */
    FILES_ONLY,
    /**
     * just directories, no files
     */
    DIRECTORIES_ONLY,
    /**
     * both files and directories
     */
    BOTH,
  };

  /**
   * parses the workspace and collection entries from the atom services resource.
   */
  private RestXMLTagHandler _mountEntriesHandler   = null;

  /**
   * parses the drive status entry
   */
  private RestXMLTagHandler _driveStatusHandler    = null;

  /**
   * parses the file system listing feed
   */
  private RestXMLTagHandler _driveListingHandler    = null;

  /**
   * XMLStartTagHandler for getting mount entry information from the workspace collection entry.
   */
  private RestXMLTagHandler.XMLStartTagHandler mount__subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
    @Override
    public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String nsURI, String tag, Attributes attributes) {
      // A second service element replaces the list, discarding workspaces gathered so far.
      if(XML_TAG__APP__SERVICE.equals(tag)) {
        tagHandler.setTagData(XML_TAG__APP__SERVICE, new ArrayList<WorkspaceEntry>());
      }
      else
        if(XML_TAG__APP__WORKSPACE.equals(tag)) {
          tagHandler.setTagData(XML_TAG__APP__WORKSPACE, new WorkspaceEntry());
        }
        else
          if(XML_TAG__APP__COLLECTION.equals(tag)) {
            final WorkspaceCollectionEntry collectionEntry = new WorkspaceCollectionEntry();
            // href is null when the attribute is absent; such collections are later skipped by the
            // drive list.
            collectionEntry.href = (attributes != null) ? attributes.getValue(XML_TAG_ATTRIBUTE__APP__COLLECTION__HREF) : null;
            tagHandler.setTagData(XML_TAG__APP__COLLECTION, collectionEntry);
          }
          else
            if(XML_TAG__APP__CATEGORY.equals(tag)) {
              // A category outside an open collection, or one without a term, is ignored.
              final WorkspaceCollectionEntry collectionEntry = (WorkspaceCollectionEntry) tagHandler.getTagData(XML_TAG__APP__COLLECTION);
              final String catTerm = (attributes == null) ? null : attributes.getValue(XML_TAG_ATTRIBUTE__APP__CATEGORY__TERM);
              if((collectionEntry != null) && (catTerm != null)) {
                collectionEntry.categories.add(catTerm);
              }

            }
    }
  };

  /**
   * XMLEndTagHandler for getting mount entry information from the workspace collection entry.
   */
  private RestXMLTagHandler.XMLEndTagHandler mount__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
    @Override
    public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String nsURI, String tag, String entryData) {
      if(XML_TAG__APP__WORKSPACE.equals(tag)) {
        final WorkspaceEntry workspaceEntry = (WorkspaceEntry) tagHandler.getTagData(XML_TAG__APP__WORKSPACE);
        if(workspaceEntry != null) {
          final ArrayList<WorkspaceEntry> workspaces = (ArrayList<WorkspaceEntry>) tagHandler.getTagData(XML_TAG__APP__SERVICE);
          if(workspaces != null) {
            workspaces.add(workspaceEntry);
          }
        }
        // Cleared on close, so a title or depth value after the workspace ends is ignored.
        tagHandler.setTagData(XML_TAG__APP__WORKSPACE, null);
      }
      else
        if(XML_TAG__APP__COLLECTION.equals(tag)) {
          final WorkspaceCollectionEntry collectionEntry = (WorkspaceCollectionEntry) tagHandler.getTagData(XML_TAG__APP__COLLECTION);
          if(collectionEntry != null) {
            final WorkspaceEntry workspaceEntry = (WorkspaceEntry) tagHandler.getTagData(XML_TAG__APP__WORKSPACE);
            if(workspaceEntry != null) {
              workspaceEntry.collections.add(collectionEntry);
            }
          }
          // Cleared on close, so a title that follows a collection inside the same workspace sets
          // the workspace title.
          tagHandler.setTagData(XML_TAG__APP__COLLECTION, null);
        }
        else
          if(XML_TAG__ATOM__TITLE.equals(tag)) {
            // An open collection takes the title before its workspace does.
            final WorkspaceCollectionEntry collectionEntry = (WorkspaceCollectionEntry) tagHandler.getTagData(XML_TAG__APP__COLLECTION);
            if(collectionEntry != null) {
              collectionEntry.title = entryData;
            }
            else {
              final WorkspaceEntry workspaceEntry = (WorkspaceEntry) tagHandler.getTagData(XML_TAG__APP__WORKSPACE);
              if(workspaceEntry != null) {
                workspaceEntry.title = entryData;
              }
            }
          }
          else
            if(XML_TAG__FSCAP__MAX_DEPTH_SUPPORTED.equals(tag)) {
              final WorkspaceEntry workspaceEntry = (WorkspaceEntry) tagHandler.getTagData(XML_TAG__APP__WORKSPACE);
              if(workspaceEntry != null) {
                // Integer.valueOf throws NumberFormatException on null, non-numeric or
                // out-of-range text, so those fall back to 1. Zero and negatives also become 1.
                // Example: "3" gives 3, "0" gives 1, "deep" gives 1.
                try {
                  workspaceEntry.maxDepth = Integer.valueOf(entryData);
                }
                catch (final NumberFormatException e) {
                  workspaceEntry.maxDepth = 1;
                }
                if(workspaceEntry.maxDepth <= 0) {
                  workspaceEntry.maxDepth = 1;
                }
              }
            }

    }
  };

  /**
   * XMLStartTagHandler for getting status information from the drive status resource.
   */
  private RestXMLTagHandler.XMLStartTagHandler status__subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
    @Override
    public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String nsURI, String tag, Attributes attributes) {
      // Each entry start replaces the previous DriveStatus, so with several entries only the last
      // one is returned.
      if(XML_TAG__ATOM__ENTRY.equals(tag)) {
        final DriveStatus driveStatus = new DriveStatus();
        tagHandler.setTagData(tag, driveStatus);
      }
      else
        if(XML_TAG__ATOM__CATEGORY.equals(tag)) {
          // Only the last category term of an entry counts. Any term other than "drive", case
          // ignored, clears isDrive.
          final DriveStatus driveStatus = (DriveStatus) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
          final String catTerm = (attributes == null) ? null : attributes.getValue(XML_TAG_ATTRIBUTE__ATOM__CATEGORY__TERM);
          if((driveStatus != null) && (catTerm != null)) {
            // a category term of "drive" marks the entry as a drive
            driveStatus.isDrive = catTerm.equalsIgnoreCase("drive"); //$NON-NLS-1$
          }
        }
    }
  };

  /**
   * XMLEndTagHandler for getting status information from the drive status resource.
   */
  private RestXMLTagHandler.XMLEndTagHandler status__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
    @Override
    public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String nsURI, String tag, String entryData) {
      // Fields are taken only once an entry has started, so a feed-level title or id before the
      // first entry is ignored. The entry is never cleared, so such tags after it overwrite its
      // fields.
      final DriveStatus driveStatus = (DriveStatus) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
      if(driveStatus != null) {
        if(XML_TAG__ATOM__TITLE.equals(tag)) {
          driveStatus.title = entryData;
        }
        else
          if(XML_TAG__ATOM__ID.equals(tag)) {
            driveStatus.id = entryData;
          }
          else
            if(XML_TAG__FS__STATUS.equals(tag)) {
              driveStatus.status = entryData;
            }
            else
              if(XML_TAG__FS__ACCESS.equals(tag)) {
                // Only "readwrite", in any case, means writable. A missing value counts as
                // read-only.
                driveStatus.readWrite = (entryData == null) ? false : entryData.equalsIgnoreCase("readwrite");
              }
      }

    }
  };

  /**
   * XMLStartTagHandler for getting drive listing information from the appropriate resource.
   */
  private RestXMLTagHandler.XMLStartTagHandler listing__subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
    @Override
    public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String nsURI, String tag, Attributes attributes) {
      // A second feed element replaces the list, discarding nodes gathered so far.
      if(XML_TAG__ATOM__FEED.equals(tag)) {
        tagHandler.setTagData(XML_TAG__ATOM__FEED, new ArrayList<FileBrowserNode>());
      }
      else
        if(XML_TAG__ATOM__ENTRY.equals(tag)) {
          tagHandler.setTagData(XML_TAG__ATOM__ENTRY, new FileBrowserNode());
        }
        else
          if(XML_TAG__ATOM__CONTENT.equals(tag)) {
            final FileBrowserNode entry = (FileBrowserNode) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
            if(entry != null) {
              // Null when the content element has no type attribute.
              entry.mimeType = (attributes != null) ? attributes.getValue(XML_TAG_ATTRIBUTE__ATOM__CONTENT__TYPE) : null;
            }
          }
          else
            if(XML_TAG__ATOM__CATEGORY.equals(tag)) {
              final FileBrowserNode entry = (FileBrowserNode) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
              final String catTerm = (attributes == null) ? null : attributes.getValue(XML_TAG_ATTRIBUTE__APP__CATEGORY__TERM);
              if((entry != null) && (catTerm != null)) {
                // The last category wins; any term other than "directory" marks the node as a
                // file.
                entry.isDirectory = catTerm.equalsIgnoreCase("directory");
              }
            }
    }
  };

  /**
   * XMLEndTagHandler for getting drive listing information from the appropriate resource.
   */
  private RestXMLTagHandler.XMLEndTagHandler listing__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
    @Override
    public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String nsURI, String tag, String entryData) {
      if(XML_TAG__ATOM__ENTRY.equals(tag)) {
        final FileBrowserNode entry = (FileBrowserNode) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
        if(entry != null) {
          final ArrayList<FileBrowserNode> nodes = (ArrayList<FileBrowserNode>) tagHandler.getTagData(XML_TAG__ATOM__FEED);
          if(nodes != null) {
            nodes.add(entry);
          }
        }
        // Cleared on close so tags between entries don't reach the finished node.
        tagHandler.setTagData(XML_TAG__ATOM__ENTRY, null);
      }
      else
        if(XML_TAG__ATOM__ID.equals(tag)) {
          final FileBrowserNode entry = (FileBrowserNode) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
          if(entry != null) {
            entry.url = entryData;
          }
        }
        else
          if(XML_TAG__ATOM__TITLE.equals(tag)) {
            final FileBrowserNode entry = (FileBrowserNode) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
            if(entry != null) {
              entry.name = entryData;
            }
          }
          else
            if(XML_TAG__FS__SIZE.equals(tag)) {
              final FileBrowserNode entry = (FileBrowserNode) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
              // A missing value leaves size at 0. Unparsable, out-of-int-range or negative text
              // also gives 0. Example: "4096" gives 4096, "-5" gives 0, "5000000000" gives 0.
              if((entry != null) && (entryData != null)) {
                try {
                  entry.size = Integer.valueOf(entryData);
                }
                catch (final NumberFormatException e) {
                  entry.size = 0;
                }
                if(entry.size < 0) {
                  entry.size = 0;
                }
              }

            }
            else
              if(XML_TAG__FS__ACCESS.equals(tag)) {
                final FileBrowserNode entry = (FileBrowserNode) tagHandler.getTagData(XML_TAG__ATOM__ENTRY);
                // A missing value leaves isReadWrite false, which means read-only.
                if((entry != null) && (entryData != null)) {
                  entry.isReadWrite = entryData.equalsIgnoreCase("readwrite");
                }

              }

    }
  };

  /**
   * FileBrowserNode holds the properties of a single entry from a file system listing.
   */
  public final class FileBrowserNode {
    /**
     * name of the file
     */
    public String  name        = null;

    /**
     * not a full URL, just the bit on the end that's queried to get the file.
     */
    public String  url         = null;

    /*
     * full URI used to query the file
     */
    public URI     uri;

    /**
     * is this a directory?
     */
    public boolean isDirectory = false;

    /**
     * mime type of the file returned by the device, if any.
     */
    public String  mimeType    = null;

    /**
     * size of the resource.
     */
    public int     size        = 0;

    /**
     * does the file have readwrite attributes? False == readonly
     */
    public boolean isReadWrite = false;

    @Override
    public String toString() {
      return String.format(Locale.US, "\nfile node:\n\tname: %s\n\turl: %s\n\turi: %s\n\ttmimeType: %s\n\tsize: %d\n\tisDirectory: %s\n\treadWrite: %s\n", name, url, uri,
        mimeType, size, String.valueOf(isDirectory), String.valueOf(isReadWrite));
    }

  }

  /**
   * DriveStatus is an internal class used wherein all of the properties that are stored in the service entries for getDriveStatus.
   */
  private final class DriveStatus {
    public String  title    = null;
    public String  id       = null;
    public String  status   = null;
    public boolean readWrite = false;
    /**
     * Stays true when the entry carries no category element.
     */
    public boolean isDrive = true;   // see comments in handler..

    @Override
    public String toString() {
      return String.format(Locale.US, "DriveStatus\n\ttitle: %s\n\tid: %s\n\tstatus: %s\n\treadWrite: %s\n\tisDrive: %s", title, id, status, String.valueOf(readWrite),
        String.valueOf(isDrive));
    }

  }

  /**
   * WorkspaceEntry is an internal class used by "mount" queries to get the Atom, Categories and maxDepth properties.
   *
   */
  private final class WorkspaceEntry {
    /**
     * title of the workspace
     */
    public String                         title       = null;
    /**
     * maximum depth of the queries supported on the device.
     */
    public int                            maxDepth    = 1;
    /**
     * array of all of the workspace collection entries found in the atom, collection and category elements of the resource.
     */
    public ArrayList<WorkspaceCollectionEntry> collections = new ArrayList<WorkspaceCollectionEntry>();

    @Override
    public String toString() {
      return String.format(Locale.US, "WorkspaceEntry:\n\ttitle: %s\n\tmaxDepth: %d\n\tcollections: %s", title, maxDepth, collections);
    }

  }

  /**
   * WorkspaceCollectionEntry is an internal class used by "mount" queries to get the Atom, Categories and Collection properties.
   */
  private final class WorkspaceCollectionEntry {
    /**
     * collection title value
     */
    public String                 title      = null;
    /**
     * collection href value
     */
    public String                 href       = null;
    /**
     * collection category values
     */
    public ArrayList<String> categories = new ArrayList<String>();

    @Override
    public String toString() {
      return String.format(Locale.US, "MountEntry\n\ttitle: %s\n\thref: %s\n\tcategories: %s", title, href, categories.toString());
    }

  }

  // Package-private, so instances come only from this package.
  FileSystem() {
    // empty
  }

  /**
   * root node URL for file system atom services.
   */
  private String atomServicesURI = "";

  /**
   * root node URL for file system drive status and file system iteration.
   */
  private String fsRoot          = "";

  @Override
  String[] getSupportedResources() {
    // Only the manifest type is claimed; processResource rejects any other type with
    // LEDM_HANDLER_PROCESS_RESULT__FAILED.
    return new String[] {
      FILE_SYSTEM_RESOURCE_TYPE__MANIFEST,
    };
  }

  @Override
  int init(final Device deviceContext) {
    // Handlers are built only when the base init returns 0; otherwise they stay null.
    int ret = super.init(deviceContext);

    if(ret == 0) {
      _mountEntriesHandler = new RestXMLTagHandler();
      // Start handlers create objects or read attributes, and end handlers read element text. A
      // tag registered without the needed half is never processed on that side.
      _mountEntriesHandler.setXMLHandler(XML_TAG__APP__SERVICE, this.mount__subfield__start, null);
      _mountEntriesHandler.setXMLHandler(XML_TAG__APP__WORKSPACE, this.mount__subfield__start, this.mount__subfield__end);
      _mountEntriesHandler.setXMLHandler(XML_TAG__APP__COLLECTION, this.mount__subfield__start, this.mount__subfield__end);
      _mountEntriesHandler.setXMLHandler(XML_TAG__ATOM__TITLE, null, this.mount__subfield__end);
      _mountEntriesHandler.setXMLHandler(XML_TAG__ATOM__CATEGORY, this.mount__subfield__start, null);
      _mountEntriesHandler.setXMLHandler(XML_TAG__FSCAP__MAX_DEPTH_SUPPORTED, null, this.mount__subfield__end);

      _driveStatusHandler = new RestXMLTagHandler();
      // Registering only the entry start means the entry is never cleared at its end tag.
      _driveStatusHandler.setXMLHandler(XML_TAG__ATOM__ENTRY, this.status__subfield__start, null);
      _driveStatusHandler.setXMLHandler(XML_TAG__ATOM__TITLE, null, this.status__subfield__end);
      _driveStatusHandler.setXMLHandler(XML_TAG__ATOM__ID, null, this.status__subfield__end);
      _driveStatusHandler.setXMLHandler(XML_TAG__FS__STATUS, null, this.status__subfield__end);
      _driveStatusHandler.setXMLHandler(XML_TAG__FS__ACCESS, null, this.status__subfield__end);
      _driveStatusHandler.setXMLHandler(XML_TAG__ATOM__CATEGORY, this.status__subfield__start, null);

      _driveListingHandler = new RestXMLTagHandler();
      _driveListingHandler.setXMLHandler(XML_TAG__ATOM__FEED, this.listing__subfield__start, null);
      // The entry needs both halves: start creates the node, end appends it to the feed list.
      _driveListingHandler.setXMLHandler(XML_TAG__ATOM__ENTRY, this.listing__subfield__start, this.listing__subfield__end);
      _driveListingHandler.setXMLHandler(XML_TAG__ATOM__TITLE, null, this.listing__subfield__end);
      _driveListingHandler.setXMLHandler(XML_TAG__ATOM__ID, null, this.listing__subfield__end);
      _driveListingHandler.setXMLHandler(XML_TAG__ATOM__CATEGORY, this.listing__subfield__start, null);
      _driveListingHandler.setXMLHandler(XML_TAG__ATOM__CONTENT, this.listing__subfield__start, null);
      _driveListingHandler.setXMLHandler(XML_TAG__FS__SIZE, null, this.listing__subfield__end);
      _driveListingHandler.setXMLHandler(XML_TAG__FS__ACCESS, null, this.listing__subfield__end);
    }

    return ret;
  }

  @Override
  Bundle saveInstanceState() {
    final Bundle state = new Bundle();
    // Pairs with the restore at the top of processResource, so the keys must match there.
    state.putString(BUNDLE_KEY__FS_ROOT, this.fsRoot);
    state.putString(BUNDLE_KEY__ATOM_SERVICES_URI, this.atomServicesURI);
    return state;
  }

  @Override
  int processResource(final String resourceType, final String rootRelativeURI, final ManifestParser manifest, final Bundle state) {
    int errCode = 0;
    boolean haveFS = false;
    if(FILE_SYSTEM_RESOURCE_TYPE__MANIFEST.equals(resourceType)) {
      // A saved bundle takes priority over the manifest; when one is given, the manifest is not
      // parsed at all.
      if (state != null) {
        this.fsRoot = state.getString(BUNDLE_KEY__FS_ROOT);
        this.atomServicesURI = state.getString(BUNDLE_KEY__ATOM_SERVICES_URI);
      }
      else if (manifest != null) {
        manifest.parseManifest(rootRelativeURI, new ManifestParser.ManifestResourceCallback() {
          @Override
          public void resourceNode(final boolean isRoot, final String resourceType, final String rootRelativeURI, final String httpURI) {

            // Typed nodes are checked only for the atom service type. An untyped node sets the
            // root only when it is the root node. A later match overwrites an earlier one.
            if(resourceType != null) {
              if(FILE_SYSTEM_RESOURCE_TYPE__ATOM_SERVICE.equals(resourceType)) {
                FileSystem.this.atomServicesURI = httpURI;
              }
            }
            else
              if(isRoot) {
                FileSystem.this.fsRoot = httpURI;
              }
          }
        });
      }

      // Both fields start as empty strings, so a manifest that names neither still counts as
      // present. Only a null makes the resource unsupported, such as getString returns for a key
      // missing from a restored bundle.
      haveFS = (this.fsRoot != null) && (this.atomServicesURI != null);
    }
    if(!haveFS) {
      // resource not supported
      errCode = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
    }
    return errCode;
  }

  @Override
  Message processRequest(final int command, final Object params, final int msgWhat) {
    Message response = null;
    switch (command){
      case FILE_SYSTEM_COMMAND__GET_FILE_LISTING:
        // 9 stays when no HTTP response arrives or the status is not 200. 10 means a 200 reply
        // held no feed element, and 0 means success. The code travels in arg1 of the returned
        // message.
        int errCode = 9;
        Object returnObject = null;
        // params is the two-element array built by getFileListing: the drive path first, then the
        // parent path, which may be null.
        final String[] parms = (String[]) params;
        final String driveURL = parms[0];
        final String currentNode = parms[1];
        // Plain concatenation, so driveURL must already carry any separator it needs after fsRoot.
        final Device.HttpRequestResponsePair ret = this.deviceContext.doHttpGet(this.fsRoot + driveURL, null, 0);
        if(ret.response != null) {
          switch (ret.response.getStatusLine().getStatusCode()){
            case 200:
              {
                this.deviceContext.parseXMLResponse(ret, this._driveListingHandler, 0);
                ArrayList<FileBrowserNode> list = (ArrayList<FileBrowserNode>) this._driveListingHandler.getTagData(XML_TAG__ATOM__FEED);
                if(list != null) {
                  // The ".." entry goes at index 0 so it lists first. It is also added to an empty
                  // feed, giving a one-node list with code 0. It is the only node here whose uri
                  // is filled in; parsed nodes keep uri null.
                  if (currentNode != null) {
                    FileBrowserNode goBack = new FileBrowserNode();
                    goBack.name = ".."; //$NON-NLS-1$
                    goBack.url = currentNode;
                    goBack.uri = deviceContext.getHttpUri(-1, this.fsRoot + currentNode, null);
                    goBack.isDirectory = true;
                    goBack.size = 0;
                    list.add(0, goBack);
                  }
                  errCode = 0;
                  returnObject = list;
                }
                else {
                  errCode = 10;
                }
              }
              // FALL through..
            default:
              break;
          }
          // Consumed only when a response exists, on the 200 and non-200 paths alike.
          this.deviceContext.httpConsumeContent();
        }
        // Runs on every path, including when no response arrived, so the shared handler is reset
        // before the next listing.
        this._driveListingHandler.cleanupData();
        response = Message.obtain(null, msgWhat, errCode, 0, returnObject);
        break;
      case FILE_SYSTEM_COMMAND__GET_DRIVE_LIST:
        final Device.HttpRequestResponsePair ret2 = this.deviceContext.doHttpGet(this.atomServicesURI, null, 0);
        errCode = 9;
        returnObject = null;
        if(ret2.response != null) {
          switch (ret2.response.getStatusLine().getStatusCode()){
            case 200:
              {
                this.deviceContext.parseXMLResponse(ret2, this._mountEntriesHandler, 0);
                final ArrayList<WorkspaceEntry> list = (ArrayList<WorkspaceEntry>) this._mountEntriesHandler.getTagData(XML_TAG__APP__SERVICE);
                // An empty service list is treated like a missing one and reported as 10.
                if((list != null) && !list.isEmpty()) {
                  errCode = 0;
                  ArrayList<String> drives = new ArrayList<String>();
                  // Hrefs from every collection of every workspace are flattened into one list in
                  // document order. Collections with an empty or null href are skipped; if none
                  // remain, the result is 10 with no object.
                  final ListIterator<WorkspaceEntry> i = list.listIterator();
                  while (i.hasNext()) {
                    final WorkspaceEntry me = i.next();
                    if((me.collections != null) && !me.collections.isEmpty()) {
                      final ListIterator<WorkspaceCollectionEntry> j = me.collections.listIterator();
                      while (j.hasNext()) {
                        final WorkspaceCollectionEntry collectionEntry = j.next();
                        if(!TextUtils.isEmpty(collectionEntry.href)) {
                          drives.add(collectionEntry.href);
                        }
                      }
                    }

                  }
                  if(!drives.isEmpty()) {
                    returnObject = drives;
                  }
                  else {
                    errCode = 10;
                  }
                }
                else {
                  errCode = 10;
                }
              }
              // FALL through..
            default:
              break;
          }
          this.deviceContext.httpConsumeContent();
        }
        this._mountEntriesHandler.cleanupData();
        response = Message.obtain(null, msgWhat, errCode, 0, returnObject);
        break;
      case FILE_SYSTEM_COMMAND__GET_DRIVE_STATUS:
        final Device.HttpRequestResponsePair ret3 = this.deviceContext.doHttpGet(this.fsRoot + ((String) params), null, 0);
        errCode = 9;
        returnObject = null;
        if(ret3.response != null) {
          switch (ret3.response.getStatusLine().getStatusCode()){
            case 200:
              {
                this.deviceContext.parseXMLResponse(ret3, this._driveStatusHandler, 0);
                // This is the DriveStatus built for the last entry element in the reply. Callers
                // read it through isDriveReady and getDriveRoot.
                final Object obj = this._driveStatusHandler.getTagData(XML_TAG__ATOM__ENTRY);
                if(obj != null) {
                  errCode = 0;
                  returnObject = obj;
                }
                else {
                  errCode = 10;
                }
              }
              // FALL through..
            default:
              break;
          }
          this.deviceContext.httpConsumeContent();
        }
        this._driveStatusHandler.cleanupData();
        response = Message.obtain(null, msgWhat, errCode, 0, returnObject);
        break;
      case FILE_SYSTEM_COMMAND__CHECK_IF_SUPPORTED:
        // Answers 0 at once without any HTTP request.
        response = Message.obtain(null, msgWhat, 0, 0, null);
        break;
      default:
        break;
    }

    // unknown command, report it as not supported
    if(response == null) {
      // Same code processResource returns for an unsupported resource.
      response = Message.obtain(null, msgWhat, Device.REQUEST_RETURN_CODE__WTF, 0, null);
    }
    return response;
  }

  /**
   * Queries the device for lists of drives on the device by querying the atom services resource.
   *
   * @param device the device instance to use to communicate with the device.
   * @param requestReceivedResourceId is the ID for the request, which will be returned in the response to the callback.
   * @param resultObserver is the callback to call with the response.
   */
  public static void getDriveList(final Device device, final int requestReceivedResourceId, final Device.RequestCallback resultObserver) {
    // Queued only when initialRequestCheck accepts the request.
    if(initialRequestCheck(device, requestReceivedResourceId, resultObserver)) {
      device.queueRequest(FILE_SYSTEM_RESOURCE_TYPE__MANIFEST, FILE_SYSTEM_COMMAND__GET_DRIVE_LIST, null, requestReceivedResourceId, resultObserver);
    }
  }

  /**
   * Queries the device for drive status - up to the caller to check the isDrive and "ready" status.
   *
   * @param device the device instance to use to communicate with the device.
   * @param requestReceivedResourceId is the ID for the request, which will be returned in the response to the callback.
   * @param resultObserver is the callback to call with the response.
   * @param driveURL is the path of the drive, relative to the file system root.
   */
  public static void getDriveStatus(final Device device, final int requestReceivedResourceId, final Device.RequestCallback resultObserver, final String driveURL) {
    if(initialRequestCheck(device, requestReceivedResourceId, resultObserver)) {
      // An empty or null driveURL is answered straight to the observer with code 3, and nothing is
      // queued. With a null observer nothing is reported.
      if(!TextUtils.isEmpty(driveURL)) {
        device.queueRequest(FILE_SYSTEM_RESOURCE_TYPE__MANIFEST, FILE_SYSTEM_COMMAND__GET_DRIVE_STATUS, driveURL, requestReceivedResourceId, resultObserver);
      }
      else
        if(resultObserver != null) {
          resultObserver.requestResult(device, Message.obtain(null, requestReceivedResourceId, 3, 0, null));
        }
    }
  }

  /**
   * helper method to help examine a status result for readiness
   * 
   * @param fsObject what you got from getDriveStatus
   * @return boolean for isReady
   */
  public static boolean isDriveReady(final Object fsObject) {
    // A null or non-DriveStatus object yields false, and the cast failure is swallowed.
    boolean ret = false;

    try {
      final DriveStatus fs = DriveStatus.class.cast(fsObject);
      if(fs != null) {
        // Non-drive entries are never ready.
        if(!fs.isDrive) { // if it's not a drive, we might not have a (good) status value returned
          return ret;
        }
        // The status must match "ready" ignoring case: "Ready" gives true, "busy" or empty gives
        // false.
        ret = (TextUtils.isEmpty(fs.status)) ? false : fs.status.equalsIgnoreCase("ready");
      }
    }
    catch (final ClassCastException e) {
      // do nothing, nothing here but warnings and errors
    }
    return ret;
  }

  /**
   * helper method to help extract root directory from status to know where to do a drive listing
   * 
   * @param fsObject what you got from getDriveStatus
   * @return string for URL for the drive 
   */
  public static String getDriveRoot(final Object fsObject) {
    String ret = null;

    // The id is returned only for a ready drive; otherwise the result is null.
    if(isDriveReady(fsObject)) {
      try {
        final DriveStatus fs = DriveStatus.class.cast(fsObject);
        if(fs != null) {
          ret = fs.id;
        }
      }
      catch (final ClassCastException e) {
        // do nothing, nothing here but warnings and errors
      }
    }
    return ret;
  }

  /**
   * gets a listing of files and (optionally directories) for the given file path. <br> The resulting listing "looks" like the results from a typical file manager.
   * 
   * @param device the device object used to connect to the device.
   * @param requestReceivedResourceId is the ID for the request, which will be returned in the response to the callback.
   * @param resultObserver is the callback to call with the response.
   * @param driveURL is the path to list, relative to the file system root.
   * @param parentURL is the path to the parent, set to null if no parent entry is wanted.
   */
  public static void getFileListing(final Device device, final int requestReceivedResourceId, final Device.RequestCallback resultObserver, final String driveURL, final String parentURL) {
    if(initialRequestCheck(device, requestReceivedResourceId, resultObserver)) {
      // An empty or null driveURL is answered at once with code 3 and nothing is queued. A null
      // parentURL is allowed and means no ".." entry.
      if(!TextUtils.isEmpty(driveURL)) {
        // The array order must match the unpacking in processRequest: the drive path first, the
        // parent path second.
        device.queueRequest(FILE_SYSTEM_RESOURCE_TYPE__MANIFEST, FILE_SYSTEM_COMMAND__GET_FILE_LISTING, new String[] {driveURL, parentURL}, requestReceivedResourceId,
          resultObserver);
      }
      else
        if(resultObserver != null) {
          resultObserver.requestResult(device, Message.obtain(null, requestReceivedResourceId, 3, 0, null));
        }
    }
  }

  /**
   * checks the device to see if the FileSystem resource is supported.
   * 
   * @param device the device instance to use to communicate with the device.
   * @param requestReceivedResourceId is the ID for the request, which will be returned in the response to the callback.
   * @param resultObserver is the callback to call with the response.
   */
  public static void isFileSystemSupported(final Device device, final int requestReceivedResourceId, final Device.RequestCallback resultObserver) {
    if(initialRequestCheck(device, requestReceivedResourceId, resultObserver)) {
      device.queueRequest(FILE_SYSTEM_RESOURCE_TYPE__MANIFEST, FILE_SYSTEM_COMMAND__CHECK_IF_SUPPORTED, null, requestReceivedResourceId, resultObserver);
    }
  }
}
