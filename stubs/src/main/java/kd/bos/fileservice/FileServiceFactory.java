// Stand-in of the host platform: gives the file services.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService("kd-attachment");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
