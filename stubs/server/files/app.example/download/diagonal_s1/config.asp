<?xml version="1.0" encoding="UTF-8"?>
<diagonal>
  <update_version>1</update_version>
  <fenralix_product_option>
    <option book_size="A3" size_info="297x420 mm" inside_mm="277x400"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product>
      <book_type>diagonal</book_type>
      <book_size>A3</book_size>
      <size>297</size>
      <direction>height</direction>
      <name>원목 사선</name>
      <book_content>dia_blk</book_content>
      <item type="frame" background_xml="dia_blk_bg.xml" layout_xml="dia_blk_layout.xml" deco_xml="" thumb="a3_wood_diagonal_frame_sample.jpg"/>
    </product>
  </fenralix_product_list>
</diagonal>
