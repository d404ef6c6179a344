/*
 * Host stand-in for the app's native encoder libgutenprint-raw.so: on a phone it ships in the
 * APK; here the build compiles this against Debian's libgutenprint.
 * argv: driver paperCode BW|Color file.ppm (P6 pages at 300 dpi); STP_DATA_PATH names the
 * Gutenprint data. Writes the printer's own language to stdout.
 */
#include <gutenprint/gutenprint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int width, height;
static unsigned char *page;

static int image_width(stp_image_t *image) { return width; }
static int image_height(stp_image_t *image) { return height; }

static stp_image_status_t image_row(stp_image_t *image, unsigned char *data, size_t limit, int row)
{
    memcpy(data, page + (size_t) row * width * 3, (size_t) width * 3);
    return STP_IMAGE_STATUS_OK;
}

static void write_to(void *stream, const char *buffer, size_t bytes)
{
    fwrite(buffer, 1, bytes, (FILE *) stream);
}

/* Reads the next P6 page into page; 0 at the end of the file. */
static int read_page(FILE *in)
{
    int depth;
    if (fscanf(in, " P6 %d %d %d", &width, &height, &depth) != 3 || fgetc(in) == EOF) return 0;
    page = realloc(page, (size_t) width * height * 3);
    return page && fread(page, 3, (size_t) width * height, in) == (size_t) width * height;
}

int main(int argc, char **argv)
{
    if (argc != 5) {
        fprintf(stderr, "usage: %s driver paperCode BW|Color file.ppm\n", argv[0]);
        return 2;
    }
    stp_init();
    const stp_printer_t *printer = stp_get_printer_by_driver(argv[1]);
    FILE *in = fopen(argv[4], "rb");
    if (!printer || !in) {
        fprintf(stderr, "unknown driver or unreadable raster\n");
        return 3;
    }
    stp_vars_t *v = stp_vars_create_copy(stp_printer_get_defaults(printer));
    stp_set_string_parameter(v, "PageSize", argv[2]);
    stp_set_string_parameter(v, "PrintingMode", strcmp(argv[3], "BW") == 0 ? "BW" : "Color");
    stp_set_string_parameter(v, "InputImageType", "RGB");
    stp_set_string_parameter(v, "ChannelBitDepth", "8");
    stp_set_string_parameter(v, "JobMode", "Job");
    stp_set_outfunc(v, write_to);
    stp_set_outdata(v, stdout);
    stp_set_errfunc(v, write_to);
    stp_set_errdata(v, stderr);

    stp_parameter_list_t list = stp_get_parameter_list(v);
    for (size_t i = 0; i < stp_parameter_list_count(list); i++) {
        const stp_parameter_t *parameter = stp_parameter_list_param(list, i);
        if (!parameter->is_mandatory || parameter->p_type != STP_PARAMETER_TYPE_STRING_LIST ||
                stp_check_string_parameter(v, parameter->name, STP_PARAMETER_INACTIVE)) continue;
        stp_parameter_t description;
        stp_describe_parameter(v, parameter->name, &description);
        if (description.p_type == STP_PARAMETER_TYPE_STRING_LIST && description.deflt.str)
            stp_set_string_parameter(v, parameter->name, description.deflt.str);
        stp_parameter_description_destroy(&description);
    }
    stp_parameter_list_destroy(list);

    stp_dimension_t paper_width, paper_height, left, right, bottom, top;
    stp_get_media_size(v, &paper_width, &paper_height);
    stp_set_page_width(v, paper_width);
    stp_set_page_height(v, paper_height);
    stp_get_imageable_area(v, &left, &right, &bottom, &top);
    stp_set_left(v, left);
    stp_set_top(v, top);
    stp_set_width(v, right - left);
    stp_set_height(v, bottom - top);

    stp_image_t image = {0};
    image.width = image_width;
    image.height = image_height;
    image.get_row = image_row;
    if (!read_page(in) || !stp_start_job(v, &image)) {
        fprintf(stderr, "no page or the job was refused\n");
        return 4;
    }
    int status = 0;
    do {
        if (!stp_print(v, &image)) status = 5;
    } while (status == 0 && read_page(in));
    stp_end_job(v, &image);
    fflush(stdout);
    return status;
}
